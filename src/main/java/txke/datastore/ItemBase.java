/*
 * Base entity with title, info strings and id, all defaulting to empty.
 */
package txke.datastore;

/*
 * 实体类的基类
 */
public class ItemBase {
    public String title = "";
    public String baseInfo = "";
    public String extendInfo = "";
    public String id = "";
}
