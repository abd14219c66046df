/*
 * Builds a single sign-on URL that opens a workflow diagram page on an external server, and opens
 * it in a form view. casEasUrl reads the host and token text from the first row of task_easurl and
 * rewrites the local LtpaToken.properties file with that text under a distributed lock. It then
 * maps the current user to an external user number and passes the same file name to
 * LtpaTokenManager.generate to build the password parameter. viewFlowchart wraps this and opens
 * the URL, using the parent view when one is given.
 */
package kd.bos.ext.ssc.util;

import com.kingdee.eas.cp.eip.sso.ltpa.LtpaTokenManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.sysint.servicehelper.SysIntegrationServiceHelper;

// 查看流程图公共工具类：通过EAS单点登录地址打开流程图
public class ViewFlowchartUtil {

    /**
     * Used by casEasUrl and newFile; inside viewFlowchart the log parameter hides it.
     */
    private static final Log log = LogFactory.getLog(ViewFlowchartUtil.class);

    /**
     * 查看流程图
     * @param log     日志
     * @param view    视图
     * @param billid  主键ID
     * @param parentView  打开当前页面的父视图
     */
    public static void viewFlowchart(Log log, IFormView view, String billid, IFormView parentView) {
        log.info("调用Eas查看流程图操作");
        // The bill id is appended as is, and this whole path becomes the redirectTo parameter of
        // the login URL.
        String redirectTo = "/easweb/webviews/workflow/viewProcessDiagram.jsp?billId=" + billid;
        String url = casEasUrl(view,redirectTo);
        // A null URL means no external user mapping was found; casEasUrl has already shown a
        // message if it had a view, so nothing is opened.
        if (url != null) {
            // When the page has a parent view, the URL opens from that parent rather than from the
            // current page.
            if(parentView == null){
                view.openUrl(url);
            }else{
                parentView.openUrl(url);
            }
        }
    }
    // 查看单点登录地址
    public static String casEasUrl(IFormView view, String redirectTo){
        // 使用单点地址查看流程图
        DynamicObjectCollection collection = QueryServiceHelper.query("task_easurl", "id,eassystermip,ltpatoken", null);
        // 判空
        if (collection.size() == 0) {
            // Both branches stop the call: without a view the exception comes from
            // TaskKDExcetptionUtil under a translatable key, otherwise a KDBizException carries
            // the localized text.
            if(view==null){
                throw TaskKDExcetptionUtil.createKDException(
                        "fi.ssc.EasCasConfigError",  //此变量为统一异常翻译资源
                        ResManager.loadKDString(
                                "EAS单点登录地址未配置，请检查基础资料【task_easurl】",
                                "ViewFlowchartUtil_0",
                                "bos-ext-ssc"), new Object[] { new Object() });
            } else {
                throw new KDBizException(ResManager.loadKDString(
                        "EAS单点登录地址未配置，请检查基础资料【task_easurl】",
                        "ViewFlowchartUtil_0",
                        "bos-ext-ssc"));
            }
        }
        // 获取地址
        String easurl = (String) collection.get(0).get("eassystermip");
        // 获取密钥
        String ltpatoken = (String) collection.get(0).get("ltpatoken");
        // Each comma-separated piece becomes one line of the properties file, e.g. "a=1,b=2" is
        // written as "a=1\r\n" and "b=2\r\n".
        String[] ltpatokens = ltpatoken.split(",");
        try {
            // Only a failure to close the stream reaches here; creation and write errors are
            // logged inside newFile.
            newFile(ltpatokens, log);
        } catch (IOException e) {
            log.error("文件关闭异常:" + e.getMessage(), e);
        }
        // Looks up the external record linked to the current user in bos_user; the "number" entry
        // of the result is used as the login username.
        Map<String, String> userMap = SysIntegrationServiceHelper.getExternalData(1L, "bos_user", RequestContext.get().getUserId(), null, null);
        if(userMap==null){
            if(view!=null){
                view.showMessage(ResManager.loadKDString(
                        "获取上下文用户id对应eas的用户名为空",
                        "ViewFlowchartUtil_2",
                        "bos-ext-ssc"));
            }
            return null;
        }
        log.info("下一代对应eas 的username userMap :" + userMap);
        String username = userMap.get("number");
        String usernamehtml = null;
        log.info("用户名称:" + username);
        try {
            // UTF-8 URL encoding keeps characters such as spaces or non-ASCII letters intact in
            // the query string.
            usernamehtml = URLEncoder.encode(username, "utf-8");
            log.info("用户名称html编码:" + usernamehtml);
        } catch (UnsupportedEncodingException e) {
            log.error("URL解析失败：" + e.getMessage(), e);
        }
        // Generation is given the file name that newFile just rewrote.
        String password = LtpaTokenManager.generate(username, "LtpaToken.properties").toString();
        log.info("redirectTo:" + redirectTo);
        return "http://" + easurl + "/portal/index2sso.jsp"
                + "?username=" + usernamehtml
                + "&password=" + password
                + "&redirectTo=" + redirectTo;
    }
    /**
     * Same as the four-argument form with no parent view, so the URL always opens in view.
     */
    public static void viewFlowchart(Log log,IFormView view,String billid){
        viewFlowchart(log,view,billid,null);
    }

    // 更新密钥配置文件
    private static void newFile(String[] tokens, Log log) throws IOException {
        // 变量
        String filePath = "LtpaToken.properties";
        // 创建路径
        File file = new File(filePath);
        // A failure to create the file is only logged, and the write below is still attempted.
        try {
            // 路径不存在则创建
            if (!file.exists()) {
                boolean isCreateNewFile = file.createNewFile();
                if (isCreateNewFile) {
                    log.info("创建新的文件");
                }
            }
            log.info("查看流程图获取标准的路径 : " + file.getCanonicalPath());
            log.info("查看流程图获取绝对路径  : " + file.getAbsolutePath());
        } catch (IOException e) {
            log.error("文件创建失败:" + e.getMessage(), e);
        }
        // The lock is named by the file path, so concurrent callers cannot interleave their writes
        // to the same file.
        DLock lock = DLock.create(filePath);
        lock.lock();
        FileOutputStream fos = null;
        try {
            // 覆盖写入
            fos = new FileOutputStream(file);
            // The stream truncates the file first, so afterwards it holds only these token lines.
            for (String token : tokens) {
                fos.write((token + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            log.error("文件写入失败:" + e.getMessage(), e);
        } finally {
            // Unlocking in finally releases the lock even when the write throws.
            lock.unlock();
            if(fos!=null){
                fos.close();
            }
        }
    }
}
