/*
 * Replies one part of a stored SslCertificate.DName for each kind, each part a string read
 * straight from it.
 */
package webview;

import android.net.http.SslCertificate;

import functions.Callback1;

import java.util.List;

/**
 * SslCertificate.DName's channels: 0 getCName, 1 getDName, 2 getOName, 3 getUName.
 */
public class SslCertificateDNameCallback extends ApiCallback {
   public SslCertificateDNameCallback(ApiRegistrar api, int kind) {
      super(api, kind);
   }

   @Override
   Object call(List<Object> args, Callback1 success) {
      // The object must be a DName, such as the one SslCertificate.getIssuedTo returns; anything
      // else fails the cast and becomes a ClassCastException reply.
      SslCertificate.DName name = (SslCertificate.DName)this.instance(args.get(0));
      switch (this.kind) {
         case 0:
            return name.getCName();
         case 1:
            return name.getDName();
         case 2:
            return name.getOName();
         case 3:
            return name.getUName();
         default:
            throw new IllegalArgumentException("Unknown SslCertificateDName operation " + this.kind);
      }
   }
}
