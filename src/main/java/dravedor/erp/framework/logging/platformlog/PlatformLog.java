/*
 * Records platform log rows without blocking the caller. Each public log method checks the enabled
 * flag, then queues a task through submitTask onto one daemon worker thread, where the matching
 * Log_* row is filled and inserted. Errors raised while building or inserting a row are caught
 * inside the task and logged only at debug level, so callers never see them. A daemon Timer
 * rereads Config.xml every minute to refresh the flag and, every eight hours, deletes rows older
 * than the configured number of days through PlatformLogDAO. Static initialization sets the flag
 * from the environment's configuration and schedules both timer tasks before any log method can
 * run.
 */
package dravedor.erp.framework.logging.platformlog;

import dravedor.erp.framework.configuration.Configuration;
import dravedor.erp.framework.configuration.ConfigurationFactory;
import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.logging.platformlog.pojo.Log_ClientBehavior;
import dravedor.erp.framework.logging.platformlog.pojo.Log_ClientException;
import dravedor.erp.framework.logging.platformlog.pojo.Log_ClientNetworkError;
import dravedor.erp.framework.logging.platformlog.pojo.Log_ClientNetworkRequest;
import dravedor.erp.framework.logging.platformlog.pojo.Log_ClientOverTimeFrame;
import dravedor.erp.framework.logging.platformlog.pojo.Log_DravedorForm;
import dravedor.erp.framework.logging.platformlog.pojo.Log_PerformanceMemory;
import dravedor.erp.framework.logging.platformlog.pojo.Log_PerformanceTiming;
import dravedor.erp.framework.logging.platformlog.pojo.Log_PerformanceXmlHttpRequest;
import dravedor.erp.framework.logging.platformlog.pojo.Log_ServerStart;
import dravedor.erp.framework.logging.platformlog.pojo.Log_ServiceDispatcher;
import dravedor.erp.framework.logging.platformlog.pojo.Log_UserLogin;
import dravedor.erp.framework.logging.platformlog.pojo.Log_Web;
import dravedor.erp.framework.logging.platformlog.pojo.PlatformLogDAO;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.logging.utils.OperationUtils;
import dravedor.erp.framework.logging.utils.ReflectionUtils;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * Holds only static members. Every log method follows the same path: flag check, submitTask, then
 * build and insert the row on the worker thread.
 */
public final class PlatformLog {
    /**
     * Inside each task, the local variable log names the row being built. The catch clause lies
     * outside the try's scope, so its log refers to this static Logger.
     */
    private static Logger log = Logger.getLogger(PlatformLog.class);

    /**
     * A single worker thread inserts rows one at a time, in the order they were submitted. Its
     * queue is unbounded, so callers never wait. Because the thread is a daemon, tasks still
     * queued when the JVM exits are not written.
     */
    private static final ExecutorService taskExecutor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "PlatformLogTask");
        thread.setDaemon(true); // 不阻止JVM退出
        return thread;
    });

    /**
     * One daemon Timer thread runs both the cleanup task and the flag refresh in turn. A long
     * cleanup therefore delays the next flag refresh until it finishes.
     */
    private static Timer cleanupTimer = new Timer("PlatformLogTimer", true);

    /**
     * Volatile, so a value written by the Timer thread is seen at once by request threads calling
     * the log methods. It stays false until the static block below has read the configuration.
     */
    private static volatile boolean platformEnabled = false;

    /**
     * Read by every public log method before it builds a task, and again in submitTask just before
     * queueing.
     */
    public static boolean isEnablePlatform() {
        return platformEnabled;
    }

    static {
        // 每8小时清理一次过期的日志数据(每次清理都会重新读取保留天数)
        cleanupTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The flag is checked on every run, so turning logging on later resumes cleanup
                // without a restart. While the flag is off, expired rows are left alone.
                if (!isEnablePlatform()) {
                    return;
                }

                // First run is 60,000 ms after class load, then every 28,800,000 ms (eight hours).
                // Throwable is caught because an exception escaping a TimerTask cancels the whole
                // Timer, which would also stop the flag refresh below.
                try {
                    cleanExpiredLogs();
                } catch (Throwable e) {
                    log.warn("清理过期日志错误", e);
                }
            }
        }, 60 * 1000L, 8 * 60 * 60 * 1000L);

        // Sets the flag from the configuration already loaded by the environment. Without this,
        // the flag would stay false until the first refresh one minute later, and every log call
        // in that minute would be dropped.
        platformEnabled = isEnabledIn(ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration());
        // 每分钟读取一次 平台日志是否开启
        cleanupTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    // The file path is relative to the container directory. If the file does not
                    // exist, the flag keeps its previous value.
                    File configFile = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getContainerDir(), "WEB-INF/config/Config.xml");
                    if (configFile.exists()) {
                        // A fresh Configuration is built from the file on each run, every 60,000
                        // ms after a first delay of 60,000 ms. An edit to the enable property
                        // therefore takes effect within about a minute, without a restart.
                        Configuration configuration = ObjectContainer.getInstance(ConfigurationFactory.class).buildConfiguration(configFile);
                        platformEnabled = isEnabledIn(configuration);
                    }
                } catch (Throwable e) {
                    // On a parse or read error the flag is left unchanged. The Throwable catch
                    // keeps the shared Timer alive.
                    log.warn("读取平台日志配置错误", e);
                }
            }
        }, 60 * 1000L, 60 * 1000L);
    }

    /** 配置是否开启平台日志，没有logging-configuration时不开启 */
    private static boolean isEnabledIn(Configuration configuration) {
        // A missing logging-configuration section means disabled.
        ConfigurationSection loggingSection = configuration.getSection("logging-configuration");
        // Boolean.valueOf yields true only for "true" in any letter case. A missing property
        // (null) or a value such as "yes" or "1" leaves logging off.
        return loggingSection != null && Boolean.valueOf(loggingSection.getProperty("dravedor.framework.logging.enable"));
    }

    // region // Log_ServiceDispatcher
    // region // 记录 DravedorService服务 日志
    public static void logServiceDispatcher(String serverStartId, String dataArea, String userId, String userName, String clientSessionId, String requestUUID, Date startTime, long duration, Method invokeMethod, Object obj, String remark) {
        // Returning early avoids allocating the lambda when logging is off. Arguments are captured
        // as they are and read later on the worker thread.
        if (!isEnablePlatform()) return;
        // startTime is a mutable Date read on the worker thread after this method returns. The
        // recorded time is its value at that moment.
        submitTask(() -> {
            try {
                Log_ServiceDispatcher log = new Log_ServiceDispatcher();
                log.setServerStartId(serverStartId);
                log.setDataArea(dataArea);
                log.setUserId(userId);
                // A blank user name falls back to the id. For example, userName "" with userId
                // "u01" stores "u01".
                log.setUserName(StringUtils.isBlank(userName) ? userId : userName);
                log.setClientSessionId(clientSessionId);
                log.setRequestUUID(requestUUID);
                // The same instant is stored three ways: millisecond text, a date value and a time
                // value, each derived from DateTimeUtils text.
                log.setStartDateTime(DateTimeUtils.formatToMillisecond(startTime));
                log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startTime)));
                log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startTime)));
                // The end is the start plus duration in milliseconds. For example, a start of
                // 10:00:00.000 with a duration of 1500 gives 10:00:01.500.
                Date endDateTime = new Date(startTime.getTime() + duration);
                log.setEndDateTime(DateTimeUtils.formatToMillisecond(endDateTime));
                log.setEndDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(endDateTime)));
                log.setEndTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(endDateTime)));
                log.setDuration(BigDecimal.valueOf(duration));
                // When obj is null, the method's declaring class is stored. Otherwise the runtime
                // class of the target is stored, which can be a subclass of the declaring class. A
                // null invokeMethod throws here and is caught below, so no row is written.
                log.setClassQualifieldName(obj == null ? invokeMethod.getDeclaringClass().getName() : obj.getClass().getName());
                log.setMethodSignature(ReflectionUtils.getMethodSign(invokeMethod));
                log.setRemark(remark);
                // Any exception before or during insert skips this row only. Later queued tasks
                // still run.
                log.insert();
            } catch (Throwable e) {
                log.debug("写入ServiceDispatcher日志错误", e);
            }
        });
    }
    // endregion
    // endregion

    // region // Log_DravedorForm
    // 记录 DravedorForm 日志
    public static void logDravedorForm(String serverStartId, String dataArea, String userId, String userName, String clientSessionId, String requestUUID, Date dateTime, String operationId,
                                     String formId, String formDataSourceName, String formDataSourceFieldName, String formItemName, String remark) {
        if (!isEnablePlatform()) return;
        submitTask(() -> {
            try {
                Log_DravedorForm log = new Log_DravedorForm();

                {
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    log.setUserName(userName);
                    log.setClientSessionId(clientSessionId);
                    log.setRequestUUID(requestUUID);

                    {
                        log.setOperationId(operationId);
                        // The readable operation name comes from OperationUtils. A blank result
                        // falls back to the raw operationId.
                        String operationName = OperationUtils.getOperationName(operationId);
                        log.setOperationName(StringUtils.isBlank(operationName) ? operationId : operationName);
                        log.setOperationDateTime(DateTimeUtils.formatToMillisecond(dateTime));
                        log.setOperationDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(dateTime)));
                        log.setOperationTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(dateTime)));
                    }

                    log.setFormId(formId);
                    // The form id must resolve through GOTManager. An unknown id makes
                    // requireNonNull throw with the message shown, which the catch below turns
                    // into a debug line, and the whole row is dropped.
                    GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
                    Objects.requireNonNull(formEntity, String.format("无效的Form【%s】", formId));
                    {
                        log.setFormName(formEntity.getName());
                        log.setFormLabel(formEntity.getFormTitle());
                    }

                    // Data source and table columns are filled only when a data source name is
                    // given. Otherwise they stay unset on the row.
                    if (StringUtils.isNotBlank(formDataSourceName)) {
                        GOT_Form.FormDataSource formDataSourceNode = formEntity.getFormDataSourceByName(formDataSourceName);
                        Objects.requireNonNull(formDataSourceNode, String.format("无效的FormDataSource【%s %s】", formId, formDataSourceName));
                        {
                            log.setFormDataSourceName(formDataSourceName);

                            GOT_Table tableEntity = formDataSourceNode.getRefTable();
                            {
                                // Table id, name and label come from the table the data source
                                // refers to.
                                log.setTableId(tableEntity.getId());
                                log.setTableName(tableEntity.getName());
                                log.setTableLabel(tableEntity.getLabel());
                            }

                            // A field name is resolved to a data source field in up to three
                            // steps. First by data source field name. Then by a table field with
                            // that exact name, mapped through its id. Finally, if the name
                            // contains a dot, by the part after the last dot, so "Header.Amount"
                            // looks up the table field "Amount".
                            if (StringUtils.isNotBlank(formDataSourceFieldName)) {
                                GOT_Form.FormDataSource.FormDataSourceField dataSourceFieldEntity = formDataSourceNode.getDataSourceFieldByName(formDataSourceFieldName);
                                if (dataSourceFieldEntity == null) {
                                    GOT_Table.TableField tableField = tableEntity.getTableFieldByName(formDataSourceFieldName);
                                    if (tableField != null) {
                                        dataSourceFieldEntity = formDataSourceNode.getDataSourceFieldByTableFieldId(tableField.getId());
                                    }
                                    if (dataSourceFieldEntity == null && formDataSourceFieldName.contains(".")) {
                                        tableField = tableEntity.getTableFieldByName(formDataSourceFieldName.substring(formDataSourceFieldName.lastIndexOf('.') + 1));
                                        // In the dotted fallback, a missing table field aborts the
                                        // row with this message.
                                        Objects.requireNonNull(tableField, String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName, formDataSourceFieldName));
                                        dataSourceFieldEntity = formDataSourceNode.getDataSourceFieldByTableFieldId(tableField.getId());
                                    }
                                }
                                // All three lookups failing also aborts the row. No partial row is
                                // inserted.
                                Objects.requireNonNull(dataSourceFieldEntity, String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName, formDataSourceFieldName));
                                {
                                    GOT_Table.TableField tableField = dataSourceFieldEntity.getRefTableField();
                                    {
                                        log.setTableFieldId(tableField.getId());
                                        log.setTableFieldName(tableField.getName());
                                        // The label here is the data source field's own label, not
                                        // the table field's. logClientBehavior stores the table
                                        // field's label instead.
                                        log.setTableFieldLabel(dataSourceFieldEntity.getLabel());
                                        // The component flag is true only when the field's data
                                        // type is TypeComponent.
                                        log.setTableFieldComponent(tableField.getDravedorDataType() == DravedorDataType.TypeComponent);
                                    }
                                }
                            }
                        }
                    }

                    // The item name is stored as given, even when no matching item exists in the
                    // form design.
                    log.setFormItemName(formItemName);
                    GOT_Form.FormDesign.FormItem formItem = formEntity.getFormDesign().getFormItemByName(formItemName);
                    {
                        String formItemLabel = "";
                        // Only editor and button-base items supply a label. Any other item type,
                        // or no item found, leaves the label as "".
                        if (formItem instanceof GOT_Form.FormDesign.FormItem_Editor) {
                            formItemLabel = ((GOT_Form.FormDesign.FormItem_Editor) formItem).getLabel();
                        } else if (formItem instanceof GOT_Form.FormDesign.FormItem_ButtonBase) {
                            formItemLabel = ((GOT_Form.FormDesign.FormItem_ButtonBase) formItem).getLabel();
                        }
                        log.setFormItemLabel(formItemLabel);
                    }

                    log.setRemark(remark);
                }

                log.insert();
            } catch (Throwable e) {
                // The debug message carries the identifiers used in the lookups, so a dropped row
                // can be traced to the id that failed.
                log.debug(String.format("写入GongqiForm日志错误【clientSessionId=%s, operationId=%s, formId=%s, formDataSourceName=%s, formDataSourceFieldName=%s, formItemName=%s】", clientSessionId, operationId, formId, formDataSourceName, formDataSourceFieldName, formItemName), e);
            }
        });
    }
    // endregion


    // region // Log_ClientOverTimeFrame
    // 记录 客户端超时执行帧 日志
    public static void logClientOverTimeFrame(String serverStartId, String dataArea, String userId, String userName, String clientSessionId, Date startDateTime, long duration, String remark) {
        // Stores only a start instant and a duration, with no end time. The user name is stored as
        // given, with no fallback to the id.
        if (!isEnablePlatform()) return;
        submitTask(() -> {
            try {
                Log_ClientOverTimeFrame log = new Log_ClientOverTimeFrame();

                {
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    log.setUserName(userName);
                    log.setClientSessionId(clientSessionId);

                    {
                        // Same three-part split of the start instant as in the other methods:
                        // millisecond text, date and time.
                        log.setStartDateTime(DateTimeUtils.formatToMillisecond(startDateTime));
                        log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startDateTime)));
                        log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startDateTime)));
                    }

                    // The duration is copied exactly into a BigDecimal. For example, 2500 ms is
                    // stored as 2500.
                    log.setDuration(BigDecimal.valueOf(duration));

                    log.setRemark(remark);
                }

                log.insert();
            } catch (Throwable e) {
                log.debug("写入客户端超时执行帧日志错误", e);
            }
        });
    }
    // endregion

    // region // Log_ClientNetworkRequest
    // 记录 客户端网络请求 日志
    public static void logClientNetworkRequest(String serverStartId, String dataArea, String userId, String userName, String clientSessionId, String requestUUID, Date startDateTime, long duration, String type, String className, String methodSignature, String remark) {
        // Same shape as logServiceDispatcher, except that class name and method signature arrive
        // as strings from the client rather than from a Method.
        if (!isEnablePlatform()) return;
        submitTask(() -> {
            try {
                Log_ClientNetworkRequest log = new Log_ClientNetworkRequest();

                {
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    // A blank user name falls back to userId, as in the server-side methods.
                    log.setUserName(StringUtils.isBlank(userName) ? userId : userName);
                    log.setClientSessionId(clientSessionId);
                    log.setRequestUUID(requestUUID);

                    {
                        log.setStartDateTime(DateTimeUtils.formatToMillisecond(startDateTime));
                        log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startDateTime)));
                        log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startDateTime)));

                        // The end instant is the start plus duration in milliseconds, then split
                        // into text, date and time.
                        Date endDateTime = new Date(startDateTime.getTime() + duration);
                        log.setEndDateTime(DateTimeUtils.formatToMillisecond(endDateTime));
                        log.setEndDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(endDateTime)));
                        log.setEndTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(endDateTime)));
                    }

                    log.setDuration(BigDecimal.valueOf(duration));
                    // Type, class name and signature are stored exactly as the client sent them.
                    log.setType(type);
                    log.setClassName(className);
                    log.setMethodSignature(methodSignature);
                    log.setRemark(remark);
                }

                log.insert();
            } catch (Throwable e) {
                log.debug("记录客户端网络请求日志错误", e);
            }
        });
    }
    // endregion

    // region // Log_ClientNetworkError
    // 记录 客户端网络请求出错 日志
    public static void logClientNetworkError(String serverStartId, String dataArea, String userId, String userName, String clientSessionId, String requestUUID, Date startDateTime, long duration, String type, String className, String methodSignature, String readyState, String httpStatus, String statusText, String state, String remark) {
        // Extends the network request row with the request state fields, each stored as the string
        // received.
        if (!isEnablePlatform()) return;
        submitTask(() -> {
            try {
                Log_ClientNetworkError log = new Log_ClientNetworkError();

                {
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    log.setUserName(StringUtils.isBlank(userName) ? userId : userName);
                    log.setClientSessionId(clientSessionId);
                    log.setRequestUUID(requestUUID);

                    {
                        log.setStartDateTime(DateTimeUtils.formatToMillisecond(startDateTime));
                        log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startDateTime)));
                        log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startDateTime)));

                        // The end time is derived as start plus duration, just as for a successful
                        // request.
                        Date endDateTime = new Date(startDateTime.getTime() + duration);
                        log.setEndDateTime(DateTimeUtils.formatToMillisecond(endDateTime));
                        log.setEndDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(endDateTime)));
                        log.setEndTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(endDateTime)));
                    }

                    log.setDuration(BigDecimal.valueOf(duration));
                    log.setType(type);
                    log.setClassName(className);
                    log.setMethodSignature(methodSignature);
                    // readyState, httpStatus, statusText and state are copied unparsed. A numeric
                    // status arrives and is stored as text.
                    log.setReadyState(readyState);
                    log.setHttpStatus(httpStatus);
                    log.setStatusText(statusText);
                    log.setState(state);
                    log.setRemark(remark);
                }

                log.insert();
            } catch (Throwable e) {
                // Uses the same debug message as logClientNetworkRequest, so the stack trace is
                // what tells the two apart.
                log.debug("记录客户端网络请求日志错误", e);
            }
        });
    }
    // endregion


    // region // Log_ClientException
    // 记录 客户端异常 日志
    public static void logClientException(String serverStartId, String dataArea, String userId, String userName, String clientSessionId, Date dateTime, String stackInfo, String remark) {
        // The user name is stored as given, with no fallback to the id. The single timestamp fills
        // the start columns only.
        if (!isEnablePlatform()) return;
        submitTask(() -> {
            try {
                Log_ClientException log = new Log_ClientException();

                {
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    log.setUserName(userName);
                    log.setClientSessionId(clientSessionId);

                    {
                        log.setStartDateTime(DateTimeUtils.formatToMillisecond(dateTime));
                        log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(dateTime)));
                        log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(dateTime)));
                    }
                    // A null stack leaves the column unset.
                    if (stackInfo != null) {
                        // A stack longer than 20000 characters is cut to its first 19995. A stack
                        // of exactly 20000 is kept whole, while one of 20001 is stored as 19995
                        // characters.
                        log.setStackInfo(stackInfo.length() > 20000 ? stackInfo.substring(0, 19995) : stackInfo);
                    }
                    log.setRemark(remark);
                }

                log.insert();
            } catch (Throwable e) {
                log.debug("写入客户端异常日志错误", e);
            }
        });
    }
    // endregion

    // region // Log_ClientBehavior
    // 记录 客户端行为 日志
    public static void logClientBehavior(String serverStartId, String userId, String userName, String clientSessionId, Date dateTime, String operationId, String menuItemId, String formId, String formDataSourceName, String formDataSourceFieldName, String formItemName, String remark) {
        // No dataArea is recorded here. Unlike logDravedorForm, the whole form section is
        // optional.
        if (!isEnablePlatform()) return;
        submitTask(() -> {
            try {
                Log_ClientBehavior log = new Log_ClientBehavior();

                {
                    log.setServerStartId(serverStartId);
                    log.setClientSessionId(clientSessionId);
                    log.setUserId(userId);
                    log.setUserName(userName);

                    {
                        log.setOperationId(operationId);
                        // The operation name is stored as OperationUtils returns it, with no
                        // fallback to operationId.
                        log.setOperationName(OperationUtils.getOperationName(operationId));
                        log.setOperationDateTime(DateTimeUtils.formatToMillisecond(dateTime));
                        log.setOperationDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(dateTime)));
                        log.setOperationTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(dateTime)));
                    }

                    // A blank or whitespace-only menu id is stored as "" rather than as the value
                    // passed in. For example, "  " becomes "".
                    if (StringUtils.isNotBlank(menuItemId)) {
                        log.setMenuItemId(menuItemId);
                    } else {
                        log.setMenuItemId("");
                    }

                    // With a blank formId, every form, table and field column is skipped and only
                    // the operation, menu and remark are recorded.
                    if (StringUtils.isNotBlank(formId)) {
                        log.setFormId(formId);
                        GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
                        // A non-blank but unknown formId still aborts the row through
                        // requireNonNull.
                        Objects.requireNonNull(formEntity, String.format("无效的Form【%s】", formId));
                        {
                            log.setFormName(formEntity.getName());
                            log.setFormLabel(formEntity.getFormTitle());
                        }

                        if (StringUtils.isNotBlank(formDataSourceName)) {
                            GOT_Form.FormDataSource formDataSourceNode = formEntity.getFormDataSourceByName(formDataSourceName);
                            Objects.requireNonNull(formDataSourceNode, String.format("无效的FormDataSource【%s %s】", formId, formDataSourceName));
                            {
                                log.setFormDataSourceName(formDataSourceName);

                                GOT_Table tableEntity = formDataSourceNode.getRefTable();
                                {
                                    log.setTableId(tableEntity.getId());
                                    log.setTableName(tableEntity.getName());
                                    log.setTableLabel(tableEntity.getLabel());
                                }

                                if (StringUtils.isNotBlank(formDataSourceFieldName)) {
                                    GOT_Form.FormDataSource.FormDataSourceField dataSourceFieldEntity = formDataSourceNode.getDataSourceFieldByName(formDataSourceFieldName);
                                    if (dataSourceFieldEntity == null) {
                                        // Scans every table field for an exact name match. If more
                                        // than one matches, the last one wins.
                                        List<GOT_Table.TableField> tableFields = tableEntity.getTableFields();
                                        for (GOT_Table.TableField tableField : tableFields) {
                                            if (tableField.getName().equals(formDataSourceFieldName)) {
                                                dataSourceFieldEntity = formDataSourceNode.getDataSourceFieldByTableFieldId(tableField.getId());
                                            }
                                        }
                                        // Same dotted-name fallback as in logDravedorForm:
                                        // "Header.Amount" looks up the table field "Amount".
                                        if (dataSourceFieldEntity == null && formDataSourceFieldName.contains(".")) {
                                            GOT_Table.TableField tableField = tableEntity.getTableFieldByName(formDataSourceFieldName.substring(formDataSourceFieldName.lastIndexOf('.') + 1));
                                            Objects.requireNonNull(tableField, String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName, formDataSourceFieldName));
                                            dataSourceFieldEntity = formDataSourceNode.getDataSourceFieldByTableFieldId(tableField.getId());

                                        }
                                    }
                                    Objects.requireNonNull(dataSourceFieldEntity, String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName, formDataSourceFieldName));
                                    {
                                        GOT_Table.TableField tableField = dataSourceFieldEntity.getRefTableField();
                                        {
                                            log.setTableFieldId(tableField.getId());
                                            log.setTableFieldName(tableField.getName());
                                            // The label comes from the table field, not from the
                                            // data source field.
                                            log.setTableFieldLabel(tableField.getLabel());
                                            log.setTableFieldComponent(tableField.getDravedorDataType() == DravedorDataType.TypeComponent);
                                        }
                                    }
                                }
                            }
                        }

                        log.setFormItemName(formItemName);
                        // Any form item type contributes its label here. A missing item gives "".
                        GOT_Form.FormDesign.FormItem formItem = formEntity.getFormDesign().getFormItemByName(formItemName);
                        log.setFormItemLabel(formItem != null ? formItem.getLabel() : "");
                    }

                    log.setRemark(remark);
                }

                log.insert();
            } catch (Throwable e) {
                log.debug(String.format("写入客户端行为日志错误【clientSessionId=%s, userId=%s, operationId=%s, formId=%s, formDataSourceName=%s, formDataSourceFieldName=%s, formItemName=%s】", clientSessionId, userId, operationId, formId, formDataSourceName, formDataSourceFieldName, formItemName), e);
            }
        });
    }
    // endregion

    // region // Log_UserLogin
    // 记录 用户登陆 日志
    public static void logUserLogin(String serverStartId, String dataArea, String userId, String userName, String clientType, String clientSessionId, Date loginDate, String ipAddress, String hostName, long port, String browser, String remark) {
        // The login time is stored in millisecond text form and also as separate date and time
        // values.
        if (!isEnablePlatform()) return;
        submitTask(() -> {
            try {
                Log_UserLogin log = new Log_UserLogin();

                {
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    log.setUserName(userName);
                    log.setClientType(clientType);
                    log.setClientSessionId(clientSessionId);

                    log.setLoginDateTime(DateTimeUtils.formatToMillisecond(loginDate));
                    // Date and time are built from the epoch milliseconds through SysDateHelper
                    // and SysTimeHelper, not from formatted text as the other methods do. A null
                    // loginDate throws, and the row is dropped.
                    log.setLoginDate(SysDateHelper.simpleDate(loginDate.getTime()));
                    log.setLoginTime(SysTimeHelper.simpleTime(loginDate.getTime()));

                    log.setiPAddress(ipAddress);
                    log.setHostName(hostName);
                    // The port is stored as the long received.
                    log.setPort(port);
                    log.setBrowser(browser);
                    log.setRemark(remark);
                    log.insert();
                }
            } catch (Exception e) {
                log.debug("写入用户登录日志异常", e);
            }
        });
    }
    // endregion

    // region // Log_ServerStart
    // 记录 服务启动 日志
    public static void logServerStart(String serverStartId, String frameworkVersion, boolean isDebug, boolean isWebDynamic, Date dateTime, long durationTime, String iPAddress, String hostName, String operationSystem, String remark) {
        // Records one row per server start, keyed by serverStartId, which the other rows also
        // carry.
        if (!isEnablePlatform()) return;
        submitTask(() -> {
            try {
                Log_ServerStart log = new Log_ServerStart();

                {
                    log.setServerStartId(serverStartId);
                    log.setFrameworkVersion(frameworkVersion);
                    log.setIsDebug(isDebug);
                    log.setIsWebDynamic(isWebDynamic);

                    log.setStartDateTime(DateTimeUtils.formatToMillisecond(dateTime));
                    log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(dateTime)));
                    log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(dateTime)));
                    // The startup duration is rendered as hours, minutes and seconds before being
                    // parsed back into a time value. For example, 83,000 ms becomes "00:01:23",
                    // and milliseconds are dropped.
                    log.setStartupDurationTime(SysTimeHelper.valueOf(DurationFormatUtils.formatDuration(durationTime, "HH:mm:ss")));
                    log.setiPAddress(iPAddress);
                    log.setHostName(hostName);
                    log.setOperationSystem(operationSystem);

                    log.setRemark(remark);
                    log.insert();
                }
            } catch (Exception e) {
                // A failure logs at debug level, and the server start is simply not recorded.
                log.debug("写入服务启动日志异常", e);
            }
        });
    }
    // endregion

    // region // Log_Web
    // 记录 Web执行 日志
    public static void logWeb(String serverStartId, String requestUUID, String dataArea, String path, String userId, String userName, String clientSessionId, Date startTime, long duration, Method invokeMethod, String remark) {
        // Unlike logServiceDispatcher, there is no target object, so the class is always the
        // method's declaring class.
        if (!isEnablePlatform()) return;
        submitTask(() -> {
            try {
                Log_Web log = new Log_Web();

                {
                    log.setServerStartId(serverStartId);
                    log.setRequestUUID(requestUUID);
                    log.setDataArea(dataArea);
                    log.setPath(path);
                    log.setUserId(userId);
                    // A blank user name falls back to userId.
                    log.setUserName(StringUtils.isBlank(userName) ? userId : userName);
                    log.setClientSessionId(clientSessionId);
                    log.setStartDateTime(DateTimeUtils.formatToMillisecond(startTime));
                    log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startTime)));
                    log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startTime)));
                    // The end instant is the start plus duration in milliseconds, split into text,
                    // date and time columns.
                    Date endDateTime = new Date(startTime.getTime() + duration);
                    log.setEndDateTime(DateTimeUtils.formatToMillisecond(endDateTime));
                    log.setEndDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(endDateTime)));
                    log.setEndTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(endDateTime)));
                    log.setDuration(BigDecimal.valueOf(duration));
                    log.setClassQualifieldName(invokeMethod.getDeclaringClass().getName());
                    log.setMethodSignature(ReflectionUtils.getMethodSign(invokeMethod));
                    log.setRemark(remark);

                    log.insert();
                }
            } catch (Throwable e) {
                log.debug("写入Web日志错误", e);
            }
        });
    }
    // endregion


    // region // Log_PerformanceTiming
    // 记录 Performance.timing 日志
    public static void log_PerformanceTiming(String formId, String startDateTime, String clientSessionId, String userId, BigDecimal connectStart, BigDecimal connectEnd, BigDecimal domComplete, BigDecimal domInteractive, BigDecimal domContentLoadedEventStart, BigDecimal domContentLoadedEventEnd, BigDecimal domainLookupStart, BigDecimal domainLookupEnd, BigDecimal navigationStart, BigDecimal requestStart, BigDecimal responseStart, BigDecimal responseEnd, BigDecimal secureConnectionStart, String staticResources) {
        // The timestamp arrives as a string and is stored unchanged, with no date or time split.
        // All timing values are copied as given, including nulls.
        if (!isEnablePlatform()) return;
        submitTask(() -> {
            try {
                Log_PerformanceTiming log = new Log_PerformanceTiming();

                {
                    log.setFormId(formId);
                    log.setStartDateTime(startDateTime);
                    log.setClientSessionId(clientSessionId);
                    log.setUserId(userId);
                    log.setConnectStart(connectStart);
                    log.setConnectEnd(connectEnd);
                    log.setDomComplete(domComplete);
                    log.setDomInteractive(domInteractive);
                    log.setDomContentLoadedEventStart(domContentLoadedEventStart);
                    log.setDomContentLoadedEventEnd(domContentLoadedEventEnd);
                    log.setDomainLookupStart(domainLookupStart);
                    log.setDomainLookupEnd(domainLookupEnd);
                    log.setNavigationStart(navigationStart);
                    log.setRequestStart(requestStart);
                    log.setResponseStart(responseStart);
                    log.setResponseEnd(responseEnd);
                    log.setSecureConnectionStart(secureConnectionStart);
                    // The static resource list is stored as a single string, exactly as the client
                    // sent it.
                    log.setStaticResources(staticResources);
                    log.insert();
                }
            } catch (Throwable e) {
                log.debug("写入Log_PerformanceTiming日志错误", e);
            }
        });
    }
    // endregion

    // region // Log_PerformanceMemory
    // 记录 Performance.memory 日志
    public static void log_PerformanceMemory(String formId, String clientSessionId, String userId, String startDateTime, BigDecimal jsHeapSizeLimit, BigDecimal totalJSHeapSize, BigDecimal usedJSHeapSize) {
        // Stores the three heap figures as received, with the string timestamp unchanged.
        if (!isEnablePlatform()) return;
        submitTask(() -> {
            try {
                Log_PerformanceMemory log = new Log_PerformanceMemory();

                {
                    log.setFormId(formId);
                    log.setStartDateTime(startDateTime);
                    log.setClientSessionId(clientSessionId);
                    log.setUserId(userId);
                    log.setJsHeapSizeLimit(jsHeapSizeLimit);
                    log.setTotalJSHeapSize(totalJSHeapSize);
                    log.setUsedJSHeapSize(usedJSHeapSize);
                    log.insert();
                }
            } catch (Throwable e) {
                log.debug("写入Log_PerformanceMemory日志错误", e);
            }
        });
    }
    // endregion

    // region // Log_PerformanceXmlHttpRequest
    // 记录 XmlHttpRequest 性能 日志
    public static void log_PerformanceXmlHttpRequest(String formId, String clientSessionId, String userId, String startDateTime, String url, String requestName, BigDecimal connectStart, BigDecimal connectEnd, BigDecimal domainLookupStart, BigDecimal domainLookupEnd, BigDecimal requestStart, BigDecimal responseStart, BigDecimal responseEnd, BigDecimal decodedBodySize, BigDecimal secureConnectionStart) {
        // One row per client request timing entry. url and requestName are stored unchanged
        // alongside the timing values.
        if (!isEnablePlatform()) return;
        submitTask(() -> {
            try {
                Log_PerformanceXmlHttpRequest log = new Log_PerformanceXmlHttpRequest();

                {
                    log.setFormId(formId);
                    log.setClientSessionId(clientSessionId);
                    log.setUserId(userId);
                    log.setStartDateTime(startDateTime);
                    log.setUrl(url);
                    log.setRequestName(requestName);
                    log.setConnectStart(connectStart);
                    log.setConnectEnd(connectEnd);
                    log.setDomainLookupStart(domainLookupStart);
                    log.setDomainLookupEnd(domainLookupEnd);
                    log.setRequestStart(requestStart);
                    log.setResponseStart(responseStart);
                    log.setResponseEnd(responseEnd);
                    // The decoded body size is copied as given, like the timing values.
                    log.setDecodedBodySize(decodedBodySize);
                    log.setSecureConnectionStart(secureConnectionStart);
                    log.insert();
                }
            } catch (Throwable e) {
                log.debug("写入Log_PerformanceXmlHttpRequest日志错误", e);
            }
        });
    }
    // endregion


    private static void cleanExpiredLogs() {
        // Reads the environment's loaded configuration, not Config.xml. A missing section skips
        // cleanup entirely.
        ConfigurationSection loggingConfigurationSection = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("logging-configuration");
        if (loggingConfigurationSection == null) {
            return;
        }
        // The default retention is 180 days, used when the property is blank or cannot be parsed.
        int maxHistory = 180;
        String maxHistoryText = loggingConfigurationSection.getProperty("dravedor.framework.logging.maxHistory");
        if (org.apache.commons.lang3.StringUtils.isNotBlank(maxHistoryText)) {
            try {
                // A value such as "30d" fails to parse. The warning is logged and 180 stays in
                // effect.
                maxHistory = Integer.parseInt(maxHistoryText);
            } catch (NumberFormatException e) {
                log.warn("平台日志过期天数配置错误：logging-configuration\\dravedor.framework.logging.maxHistory", e);
            }
        }
        // Zero or a negative value turns cleanup off. For example, a maxHistory of "0" keeps every
        // row.
        if (maxHistory <= 0) {
            return;
        }

        // Deletion itself is left to PlatformLogDAO, which receives the retention in days.
        PlatformLogDAO.getInstance().cleanExpiredData(maxHistory);
    }

    private static void submitTask(Runnable task) {
        // Checked again because the flag may have turned off since the caller's own check. Tasks
        // already queued still run even if the flag turns off later.
        if (isEnablePlatform()) {
            // The returned Future is discarded. Each task catches its own errors and reports them
            // through the debug log.
            taskExecutor.submit(task);
        }
    }
}
