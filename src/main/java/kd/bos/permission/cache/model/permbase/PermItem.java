/*
 * A permission tree item with its cloud, app and entity fields.
 */
package kd.bos.permission.cache.model.permbase;

public class PermItem extends Entity {
}
