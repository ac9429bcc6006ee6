/*
 * Login screen that restores saved credentials and checkbox states from a shared preferences file,
 * sends the typed credentials as an HTTP GET through HttpEngine, and handles every reply in
 * mHandler by command code. A successful login passes through paserUser, which stores the profile
 * in the global settings, a per-user settings file and userinfo.xml. It then switches to the
 * update layout, which requests the home page; that reply is written to homepage.xml before
 * changeToHomePage starts HomePageAct and finishes this activity. m_viewStyle records which layout
 * is showing and changes how the back key and the options menu behave.
 */
package txke.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import txke.engine.FileEngine;
import txke.engine.HttpEngine;
import txke.engine.HttpThread;
import txke.resource.MResources;
import txke.resource.SResources;
import txke.tools.UiUtils;

public class LoginAct extends Activity {

    AutoCompleteTextView et_username;
    EditText et_password;
    /**
     * First value of the new-version response header from the most recent login reply; public and
     * static so other code can read it, and null until a login reply has arrived.
     */
    public static String versionStr = null;

    CheckBox m_cb_autoLogin;
    CheckBox m_cb_rempassword;
    /**
     * Preference keys for the two checkbox states, used both in the global settings file and in
     * each per-user file.
     */
    private String Auto_login = "auto_login";
    private String Rem_password = "rem_password";
    /**
     * m_editor is shared by the checkbox listeners, login() and paserUser, so puts from one of
     * them are written by whichever commit runs next.
     */
    SharedPreferences m_settings;
    SharedPreferences.Editor m_editor;

    /**
     * The two values of m_viewStyle: the login form, or the update layout shown while the home
     * page downloads.
     */
    private final static int LOGINVIEW = 1;
    private final static int UPDATEVIEW = 2;
    private int m_viewStyle;
    /**
     * The "from" extra of the starting intent; the value "homepage" (any case) suppresses
     * auto-login in onCreate.
     */
    private String m_from;
    private String m_loginUserName;
    private String m_loginUserPassword;
    private String m_loginUserLianghao;
    private String m_gender;
    /**
     * Usernames split from the stored semicolon list; holds a single empty entry when nothing is
     * stored, so the adapter always has an array.
     */
    private String[] m_userlist;

    /**
     * Request codes passed to startActivityForResult; onActivityResult does not distinguish them.
     */
    public static final int Manual_Register = 1;
    public static final int Auto_Register = 2;

    /**
     * App files directory with a trailing separator; empty until onCreate sets it, and the
     * home-page reply is saved under it.
     */
    String m_localFilePath = "";

    /**
     * Created during construction on the main thread, so every reply below runs on the UI thread
     * and may touch views directly.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            // Error message: arg1 carries the command of the failed request and obj the text to
            // show.
            case -20: {
                // errors from the Taobao TTID report (106) are ignored
                if (msg.arg1 != MResources.CMDUPLOADTTID) {
                    // A failed home-page download still leads into the app, because the login
                    // itself has already succeeded.
                    if (msg.arg1 == MResources.CMDUpdateHomePage) {
                        changeToHomePage();
                    }

                    Log.i("erro----->", (String) msg.obj);
                    Toast.makeText(getBaseContext(), (String) msg.obj,
                            Toast.LENGTH_SHORT).show();
                }
            }
                break;
            // Shown for any find-password reply; the body is not read.
            case MResources.CMDFindPassword: {
                String title = "同行客";
                String info = "您的注册信息（用户名、密码和靓号）已经以短信的形式发送到您的手机上，请注意查收！";
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        LoginAct.this).setTitle(title).setMessage(info);
                Dialog d = builder.create();
                d.show();
            }
                break;
            case MResources.CMDLoginSCK: { // login response
                // obs[0] holds the response headers, which login() asked for through
                // setReturnHeader, and obs[1] holds the body.
                Object[] obs = (Object[]) msg.obj;
                Header[] hs = (Header[]) obs[0];
                ArrayList<String> vstr = UiUtils.getHeaderVelue(hs,
                        SResources.HEADER_NewVersion);
                versionStr = vstr.get(0);
                Log.i("version-->", "" + versionStr);
                // Only a non-null body is parsed. When paserUser returns false it has already
                // shown the server's message, and the login form stays.
                if (obs.length > 1 && obs[1] != null) {
                    if (paserUser(String.valueOf(obs[1]))) {
                        changeToUpdatePage();
                    }
                }
            }
                break;
            case MResources.CMDUpdateHomePage: {// login success and turn to new page
                // Saved as <files dir>/<username>/homepage.xml, using the username that paserUser
                // just committed, before navigating on.
                String homepage = String.valueOf(msg.obj);
                if (homepage != null && homepage.length() > 0) {
                    String username = m_settings.getString(
                            getString(R.string.Username), "");
                    String filename = m_localFilePath + username + File.separator;
                    filename += "homepage.xml";
                    FileEngine.write(filename, homepage, false);
                }

                changeToHomePage(); 
            }
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            m_from = bundle.getString("from");

        }

        m_settings = getSharedPreferences(getString(R.string.LOGIN_SETTING),
                Context.MODE_PRIVATE);
        m_editor = m_settings.edit();
        // For example, "ann;bob" gives ["ann","bob"] for the username dropdown.
        String list = m_settings.getString(getString(R.string.USERLIST), "");
        if (list.length() == 0) {
            m_userlist = new String[1];
            m_userlist[0] = "";
        } else {
            m_userlist = list.split(";");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, m_userlist);

        m_viewStyle = LOGINVIEW;
        et_username = (AutoCompleteTextView) this
                .findViewById(R.id.login_username);
        et_username.setAdapter(adapter);
        et_password = (EditText) this.findViewById(R.id.login_password);
        // Prefills the fields from the last login; the password is shown only when
        // remember-password is checked.
        m_loginUserName = m_settings.getString(
                getString(R.string.Username), "");
        m_loginUserPassword = m_settings.getString(
                getString(R.string.Password), "");
        m_cb_rempassword = (CheckBox) findViewById(R.id.rempassword);
        m_cb_autoLogin = (CheckBox) findViewById(R.id.autologin);
        // Restored before the listener is attached, so this does not write the preference back.
        m_cb_rempassword.setChecked(m_settings.getBoolean(Rem_password, false));
        et_username.setText(m_loginUserName);
        if (m_cb_rempassword.isChecked()) {
            et_password.setText(m_loginUserPassword);
        } else {
            et_password.setText("");
        }

        ImageButton ib_expand = (ImageButton) findViewById(R.id.ib_showlist);
        ib_expand.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!et_username.isPopupShowing()) {
                    et_username.showDropDown();
                } else {
                    et_username.dismissDropDown();
                }
            }
        });

        // Picking a name loads that user's own file LOGIN_SETTING_<name>, written by
        // creatUserPreference. The setChecked calls fire the checkbox listeners, which commit the
        // picked user's flags to the global settings.
        et_username.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                m_loginUserName = String.valueOf(et_username.getText());
                String filename = getString(R.string.LOGIN_SETTING) + "_"
                        + m_loginUserName;
                SharedPreferences cur = getSharedPreferences(filename,
                        Context.MODE_PRIVATE);
                m_loginUserName = cur.getString(getString(R.string.Username),
                        "");
                m_loginUserPassword = cur.getString(
                        getString(R.string.Password), "");
                m_cb_rempassword.setChecked(cur.getBoolean(Rem_password, false));
                m_cb_autoLogin.setChecked(cur.getBoolean(Auto_login, false));
                if (m_cb_rempassword.isChecked()) {
                    et_password.setText(m_loginUserPassword);
                } else {
                    et_password.setText("");
                }
            }
        });

        // Unchecking remember-password also unchecks auto-login, whose listener then commits
        // false. Together with the other listener this keeps auto-login checked only while
        // remember-password is checked.
        m_cb_rempassword
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        m_editor.putBoolean(Rem_password, isChecked);
                        m_editor.commit();
                        if (!isChecked) {
                            m_cb_autoLogin.setChecked(false);
                        }
                    }

                });

        // Restored before its listener is attached, for the same reason as remember-password.
        m_cb_autoLogin.setChecked(m_settings.getBoolean(Auto_login, false));
        m_cb_autoLogin
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        // Auto-login needs a stored password, so checking it forces
                        // remember-password on.
                        if (isChecked) {
                            m_cb_rempassword.setChecked(true);
                        }
                        m_editor.putBoolean(Auto_login, isChecked);
                        m_editor.commit();
                    }
                });

        Button bt_login = (Button) findViewById(R.id.bt_login);
        bt_login.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login();
            }
        });
        Button bt_register = (Button) findViewById(R.id.bt_register);
        bt_register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent reg_intent = new Intent(LoginAct.this,
                        ManualRegisterAct.class);
                startActivityForResult(reg_intent, Manual_Register);
            }
        });

        // Set before the auto-login below, because that login can lead to a home-page reply that
        // is written under this path.
        m_localFilePath = getFilesDir() + File.separator;

        // Auto-login runs only when the restored checkbox is checked and the caller did not pass
        // from=homepage.
        if(m_cb_autoLogin.isChecked() && (m_from==null || !m_from.equalsIgnoreCase("homepage"))) {
            login();
        }
    }

    /**
     * Back on the login form asks for confirmation, then stops location updates and finishes. Back
     * on the update layout skips waiting for the home page. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (m_viewStyle == LOGINVIEW) {
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle(
                        R.string.topic_name).setMessage("确定要退出同行客软件吗？")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int which) {
                                        dialog.dismiss();
                                        UiUtils.stopLocation();
                                        LoginAct.this.finish();
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                dialog.show();
                return true;
            } else if (m_viewStyle == UPDATEVIEW) {
                changeToHomePage();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * The login menu is offered only while the login form is shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (m_viewStyle == LOGINVIEW) {
            getMenuInflater().inflate(R.menu.menu_login, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Same confirm-and-exit path as the back key on the login form.
        case R.id.menu_logout: {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.topic_name).setMessage("确定要退出同行客软件吗？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            UiUtils.stopLocation();
                            LoginAct.this.finish();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create();
            dialog.show();
        }
            return true;

        case R.id.menu_mianze: {
            Dialog dialog = new AlertDialog.Builder(this).setTitle("免责声明")
                    .setMessage(R.string.mianze).create();
            dialog.show();
        }
            return true;

        case R.id.menu_about: {
            String about_str = getString(R.string.ABOUTME1)
                    + SResources.K_VERSION + getString(R.string.ABOUTME2);
            Dialog dialog = new AlertDialog.Builder(this).setTitle("关于").setMessage(
                    about_str).create();
            dialog.show();
        }
            return true;

        case R.id.menu_help:
            UiUtils.helpDialog(SResources.HELP_LOGIN, this);
            return true;

        case R.id.menu_auto_register: {
            Intent reg_intent = new Intent(this, AutoRegisterAct.class);
            startActivityForResult(reg_intent, Auto_Register);
        }
            return true;

        case R.id.menu_manual_register: {
            Intent reg_intent = new Intent(this, ManualRegisterAct.class);
            startActivityForResult(reg_intent, Manual_Register);
        }
            return true;

        // Asks for confirmation, then runs the local lookup in finduser; no request is sent.
        case R.id.menu_finduser: {
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("找回用户名")
                    .setMessage(R.string.finduser);
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finduser();
                        }
                    });
            builder.setNegativeButton("返回",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            Dialog dialog = builder.create();
            dialog.show();
        }
            return true;

        case R.id.menu_findpassword: {
            // The phone-number view is inflated first so that the positive button's handler can
            // read its field.
            LayoutInflater factory = LayoutInflater.from(this);
            final View phoneView = factory.inflate(R.layout.phoneinput, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("找回密码")
                    .setView(phoneView);
            builder.setPositiveButton("确定",
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            EditText et_phone = (EditText) phoneView
                                    .findViewById(R.id.input_phonenum);
                            String phonenum = String.valueOf(et_phone.getText());
                            findpassword(phonenum);
                        }
                    });
            builder.setNegativeButton("返回",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
            Dialog dialog = builder.create();
            dialog.show();
        }
            return true;
        default:
            return false;
        }
    }

    /**
     * Local lookup only: it reads the last username and password from the global settings and
     * needs both to be non-empty. A user who logged in without remember-password has an empty
     * stored password and is reported as not found. On success it fills both fields and shows
     * username, lianghao and password.
     */
    private void finduser() {
        String username = m_settings.getString(getString(R.string.Username), "");
        String password = m_settings.getString(getString(R.string.Password), "");
        if (username == null || username.length() < 1 || password == null
                || password.length() < 1) {
            Toast.makeText(this, "对不起，根据您在此手机上的使用记录没有找到您的用户名！！！",
                    Toast.LENGTH_SHORT).show();
        } else {
            m_loginUserName = username;
            m_loginUserPassword = password;
            m_loginUserLianghao = m_settings.getString(
                    getString(R.string.Lianghao), "");
            et_username.setText(m_loginUserName);
            et_password.setText(m_loginUserPassword);
            String info = "查找成功！\n您的注册信息如下：\n用户名：" + m_loginUserName + "\n靓号："
                    + m_loginUserLianghao + "\n密码：" + m_loginUserPassword
                    + "\n您可以使用用户名或者靓号登录。";
            String title = "同行客";
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(
                    title).setMessage(info);
            Dialog d = builder.create();
            d.show();
        }
    }

    /**
     * An empty number is ignored. The number is URL-encoded as the key parameter, and the reply
     * comes back to mHandler as CMDFindPassword.
     */
    private void findpassword(String phonenum) {
        if (phonenum == null || phonenum.length() <= 0)
            return;

        String searchUrl = SResources.HOST_NAME;
        searchUrl += SResources.LINK_KEuLoginFindPassUrl;
        searchUrl += "?key=" + Uri.encode(phonenum);
        HttpEngine.getHttpEngine().begineGet(searchUrl, MResources.CMDFindPassword, mHandler, this,
                true);
    }

    /**
     * Checks that both fields are non-empty, then saves the username. The password is saved only
     * when remember-password is checked; otherwise an empty string is saved. Both are committed
     * before the request is sent.
     */
    private void login() {
        String username = String.valueOf(et_username.getText());
        String password = String.valueOf(et_password.getText());

        if (username == null || username.length() <= 0) {
            Toast.makeText(this, "用户名不能为空！！！", Toast.LENGTH_LONG).show();
            return;
        }

        if (password == null || password.length() <= 0) {
            Toast.makeText(this, "密码不能为空！！！", Toast.LENGTH_LONG).show();
            return;
        }

        String searchUrl = SResources.HOST_NAME;
        searchUrl += SResources.LINK_KEuLoginLoginUrl;
        searchUrl += "?user=" + Uri.encode(username) + "&pass=" + Uri.encode(password);

        m_editor.putString(getString(R.string.Username), username);
        m_editor.putString(getString(R.string.Password), m_cb_rempassword.isChecked() ? password : "");
        m_editor.commit();

        // x_sid is reset to empty before each login request, and return headers are switched on
        // because the CMDLoginSCK handler reads obs[0] as headers.
        HttpThread.x_sid = "";
        HttpEngine.getHttpEngine().setReturnHeader();
        HttpEngine.getHttpEngine().begineGet(searchUrl, MResources.CMDLoginSCK, mHandler, this,
                true);
    }

    /**
     * Replaces the login layout and marks UPDATEVIEW, so back and the menu change behaviour. It
     * then requests the home page, whose reply arrives as CMDUpdateHomePage.
     */
    private void changeToUpdatePage() {
        setContentView(R.layout.updatepage);
        m_viewStyle = UPDATEVIEW;

        String searchUrl = SResources.HOST_NAME;
        searchUrl += SResources.LINK_KEuUpdateHomePageUrl;
        HttpEngine.getHttpEngine().begineGet(searchUrl, MResources.CMDUpdateHomePage, mHandler, this,
                false);

        this.closeOptionsMenu();
    }

    // reports the client start to Taobao; the response uses request code 106
    private void sentTaoBaoTTID(int count) {
        String act = "startup";
        if (count == 1) {
            act = "startup1";
        } else if (count == 2) {
            act = "login1";
        }

        String url = "http://m.taobao.com/syscheck.htm?ttid=" + SResources.TTID
                + "&imei=" + UiUtils.getIMEI(this) + "&imsi="
                + UiUtils.getIMSI(this) + "&clt_act=" + act;

        HttpEngine.getHttpEngine().begineGet(url,
                MResources.CMDUPLOADTTID, mHandler, this, false);
    }

    /**
     * Sends the report, then opens HomePageAct and finishes, so back from the home page does not
     * return here.
     */
    private void changeToHomePage() {
        sentTaoBaoTTID(2);
        Intent intent = new Intent();
        intent.setClass(LoginAct.this, HomePageAct.class);
        startActivity(intent);

        LoginAct.this.finish();
    }

    /**
     * Returns the text between the first <msg> and the first </msg>. For example,
     * "<r><msg>abc</msg>" gives pos1=3 and pos2=11, so the result is substring(8,11)="abc". It
     * returns "" when <msg> is missing or starts at index 0, when </msg> is missing, or when the
     * content is empty.
     */
    private String getUserInfo(String result) {
        String ret = "";
        int pos1 = result.indexOf("<msg>");
        int pos2 = result.indexOf("</msg>");
        if (pos1 > 0 && pos2 > 0 && pos1 + 5 < pos2) {
            ret = result.substring(pos1 + 5, pos2);
        }
        return ret;
    }

    /**
     * Success is a result element whose error attribute equals "0". On any other value it shows
     * the msg text and returns false. On success, username, password and lianghao must be present,
     * while nickname, level and gender are optional.
     */
    private boolean paserUser(String s) {
        Document root = UiUtils.getDoc(s, this);
        NodeList resultnode = root.getElementsByTagName("result");
        NamedNodeMap attrs = resultnode.item(0).getAttributes();
        String error = attrs.getNamedItem("error").getNodeValue();
        if (!error.equals("0")) {
            String msg = root.getElementsByTagName("msg").item(0)
                    .getFirstChild().getNodeValue();
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            return false;
        } else {
            m_loginUserName = root.getElementsByTagName("username").item(0)
                    .getFirstChild().getNodeValue();
            m_loginUserPassword = root.getElementsByTagName("password").item(0)
                    .getFirstChild().getNodeValue();
            m_loginUserLianghao = root.getElementsByTagName("lianghao").item(0)
                    .getFirstChild().getNodeValue();
            // Nickname and level default to ""; gender keeps its previous value when absent.
            String nickname = "";
            if (root.getElementsByTagName("nickname") != null && root.getElementsByTagName("nickname").item(0)!=null 
                    && root.getElementsByTagName("nickname").item(0).getFirstChild()!=null) {
                nickname = root.getElementsByTagName("nickname").item(0)
                    .getFirstChild().getNodeValue();
            }
            String level = "";
            if (root.getElementsByTagName("level") !=null && root.getElementsByTagName("level").item(0)!=null
                    && root.getElementsByTagName("level").item(0).getFirstChild()!=null) {
                level = root.getElementsByTagName("level").item(0)
                    .getFirstChild().getNodeValue();
            }
            if (root.getElementsByTagName("gender") != null && root.getElementsByTagName("gender").item(0)!=null
                    && root.getElementsByTagName("gender").item(0).getFirstChild()!=null) {
                m_gender = root.getElementsByTagName("gender").item(0)
                    .getFirstChild().getNodeValue();
            }

            // The server's username and password replace what the user typed. The password is
            // again stored only under remember-password.
            m_editor.putString(getString(R.string.Username), m_loginUserName);
            m_editor.putString(getString(R.string.Password), m_cb_rempassword.isChecked() ? m_loginUserPassword : "");
            m_editor.putString(getString(R.string.Lianghao), m_loginUserLianghao);
            m_editor.putString(getString(R.string.Gender), m_gender);
            m_editor.putString(getString(R.string.Nickename), nickname);
            m_editor.putString(getString(R.string.Level), level);
            m_editor.putBoolean(Rem_password, m_cb_rempassword.isChecked());
            m_editor.putBoolean(Auto_login, m_cb_autoLogin.isChecked());

            // Appends to the user list through m_editor, so the single commit below writes the
            // list together with the profile.
            addUserToList(m_loginUserName);
            m_editor.commit();
            // Writes the per-user file that the dropdown listener reads when this name is picked
            // later.
            creatUserPreference();
            
            // Creates the folder <files dir>/<username>, the same folder the home-page reply is
            // written into, and stores the msg content in userinfo.xml.
            String filepath = this.getFilesDir().getPath() + File.separator
                    + m_loginUserName;
            FileEngine.createFolder(filepath);
            String userinfo = filepath + File.separator;
            userinfo += "userinfo.xml";
            FileEngine.write(userinfo, getUserInfo(s), false);
            return true;
        }
    }

    /**
     * Only puts the new list into m_editor; the caller commits it. The dropdown array was built in
     * onCreate, so a newly added name appears from the next onCreate.
     */
    private void addUserToList(String username) {
        if (username == null || username.length() < 1)
            return;

        String userlistStr = m_settings.getString(getString(R.string.USERLIST),
                "");
        if (userlistStr.length() <= 0) {
            userlistStr = username;
        } else {
            // match whole entries only, not substrings of other names
            if ((";" + userlistStr + ";").indexOf(";" + username + ";") >= 0) {
                return;
            }

            userlistStr += ";";
            userlistStr += username;
        }
        m_editor.putString(getString(R.string.USERLIST), userlistStr);
    }

    /**
     * The per-user copy holds username, password (empty unless remember-password is checked),
     * lianghao and both checkbox flags; nickname, level and gender go only to the global settings.
     */
    private void creatUserPreference() {
        String filename = getString(R.string.LOGIN_SETTING) + "_"
                + m_loginUserName;
        SharedPreferences cur = getSharedPreferences(filename,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor cureditor = cur.edit();
        cureditor.putString(getString(R.string.Username), m_loginUserName);
        cureditor.putString(getString(R.string.Password), m_cb_rempassword.isChecked() ? m_loginUserPassword : "");
        cureditor.putString(getString(R.string.Lianghao), m_loginUserLianghao);
        cureditor.putBoolean(Rem_password, m_cb_rempassword.isChecked());
        cureditor.putBoolean(Auto_login, m_cb_autoLogin.isChecked());
        cureditor.commit();
    }

    /**
     * Fills the fields from whatever username and password the global settings hold when the
     * activity returns with RESULT_OK, for either registration request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) { // registration succeeded
            String username = m_settings
                    .getString(getString(R.string.Username), "");
            String password = m_settings
                    .getString(getString(R.string.Password), "");
            et_username.setText(username);
            et_password.setText(password);
        }
    }

}
