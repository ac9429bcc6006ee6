/*
 * Holds numeric command codes, one named constant per client action such as registering, logging
 * in, posting, messaging, following and managing contacts. No two constants share a value, but the
 * values are unsorted and spread over several ranges (10, 100 to 210, 4089 to 4098, 5001 to 5003
 * and 9000), so check a new code against every existing value before adding it.
 */
package txke.resource;

public class MResources {
	/**
	 * Declared apart from the CMD codes, and its value 10 lies below all of them.
	 */
	public static final short IDdaohangfirst = 10;
	
	public static final short CMDAutoRegister = 100;
	public static final short CMDManualRegister = 101;
	public static final short CMDFindPassword = 102;
	public static final short CMDLoginSCK = 103;
	
	public static final short CMDUpdateHomePage = 104;   //刷新
	public static final short CMDUPLOADTTID =  106;
	public static final short CMDFindNewVersion = 110;
	public static final short CMDSubmitMessage = 120;
	public static final short CMDAddFriend = 130;
	
	public static final short CMDEDITPASSWORD = 170;

	
	
	public static final short CMDGetFellows = 140;
	public static final short CMDGetCityUsers = 142;
	public static final short CMDLocationPrivacySet = 141;
	public static final short CMDPublicBlog = 145;
	public static final short CMDDelBlog = 146;
	public static final short CMDGetNotifies = 150;
	public static final short CMDSETLOCALCITY = 210;
	
	
	
	public static final short CMD_DIALOG_SEACHPIAO = 9000;
	public static final short CMDSETSTATUS = 5001;    //设置  5002  查看   5003 获取自动升级Tag
	public static final short CMDVIEWUSERINFOACK = 5002;
	public static final short CMDSETAUTOGET = 5003;

	public static final short CMDGETHOTTAGS = 4098;

	public static final short CMDMSGSEND = 4096;
	public static final short CMDMSGDEL = 4097;
	
	public static final short CMDGETMSGLIST = 4095;
	public static final short CMDFOLLOW = 4094;
	public static final short CMDNEWCONTACT = 4090;
	public static final short CMDDELCONTACT = 4089;
	public static final short CMDGETCONTACTLIST = 4091;
	public static final short CMDCANCELFOLLOW = 4092;
}
