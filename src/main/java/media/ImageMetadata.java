/*
 * A mutable holder; nothing here keeps the rotated sizes consistent with rotationDegrees.
 */
package media;

/**
 * An image's size as stored, and as shown once its rotation is applied.
 */
public class ImageMetadata {
   public int width;
   public int height;
   public int rotatedWidth;
   public int rotatedHeight;
   public int rotationDegrees;
}
