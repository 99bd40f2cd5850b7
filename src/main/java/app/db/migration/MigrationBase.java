/*
 * Base for migrations that carries a public label string alongside up and down.
 */
package app.db.migration;

public abstract class MigrationBase implements Migrations.Migration {
  public String label;
}
