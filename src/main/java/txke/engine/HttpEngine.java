/*
 * Holds one shared engine that starts GET and POST requests, each on a fresh HttpThread, and sends
 * the results to the caller's Handler. A header-return flag set through setReturnHeader is handed
 * to the next thread and then cleared, so it must be set just before the request it should affect.
 * cancel acts on the most recently started thread.
 */
package txke.engine;

import android.app.Activity;
import android.os.Handler;

/*
 * 网络引擎
 * 若需要在返回的信息中附带header，则在调用HttpEngine的begineGet或beginePost方法前请调用setReturnHeader方法
 * 本类是单例模式， 因此使用之前要先调用getHttpEngine方法
 */
public class HttpEngine
{
    public static final int MY_NOTIFICATION_ID = 0x100;
    static HttpEngine m_engine = null;

    Activity m_activity = null;

    HttpThread m_httpThread = null;

    private boolean m_isReturnHeader = false;// 标记是否要求在返回的信息中加上header

    /**
     * Creates the shared instance on first call; later calls return the same object.
     */
    public static HttpEngine getHttpEngine() {
        if (m_engine == null) {
            m_engine = new HttpEngine();
        }
        return m_engine;
    }

    /*
     * 执行get请求
     */
    public void begineGet(String URL, int command, Handler handler,
            Activity context, boolean isshowprogress) {
        // Each request gets its own thread object, and this field then points at the newest one.
        m_httpThread = new HttpThread();
        m_httpThread.setReturnHeader(m_isReturnHeader);
        m_isReturnHeader = false;// 只对本次请求有效，之后重置
        m_httpThread.connect(URL, command, handler, context, isshowprogress,
                null);
    }

    /*
     * 执行post请求
     */
    public void beginePost(String URL, String data, int command,
            Handler handler, Activity context, boolean isshowprogress) {
        m_httpThread = new HttpThread();
        m_httpThread.setReturnHeader(m_isReturnHeader);
        m_isReturnHeader = false;// 只对本次请求有效，之后重置
        m_httpThread.connect(URL, command, handler, context, isshowprogress,
                data);
    }

    /*
     * 关闭与服务器的连接和关闭进度条
     */
    public void cancel() {
        // Only the last thread started is cancelled; an earlier request that is still running goes
        // on.
        m_httpThread.cancel();
    }

    /*
     * 每次调用该方法只对一次请求起作用
     */
    public void setReturnHeader() {
        this.m_isReturnHeader = true;
    }
}
