package txke.datastore;

/*
 * 短消息模块实体类
 */
public class Emessage {
    /**
     * Plain public fields with no defaults, so each starts as null.
     */
    public String from;					//发件人
    public String to;					//收件人
    public String id;					//发件人id
    public String content;				//内容
    public String created;				//日期
}
