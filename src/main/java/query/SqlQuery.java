/*
 * Pairs SQL text with its argument list, both kept as given without checks.
 */
package query;

import java.util.List;

public class SqlQuery {
   public final String sql;
   public final List arguments;

   public SqlQuery(String sql, List arguments) {
      this.sql = sql;
      this.arguments = arguments;
   }
}
