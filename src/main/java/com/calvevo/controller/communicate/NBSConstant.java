/*
 * Key names for reading fields out of the server's JSON response, such as the result code, session
 * key, task and heartbeat endpoints with their intervals and the device ID, plus one fixed login
 * address.
 */
package com.calvevo.controller.communicate;

public class NBSConstant {
    /* ---------------------- 服务端返回的响应数据中的JSON对象的键 ---------------------- */
    public static final String RESULT_CODE = "resultCode";//操作结果代码
    public static final String DATA = "data";//登录信息
    public static final String SESSION_KEY = "sessionKey";//会话密钥

    public static final String APP_TASK_SERVER_URL = "appTaskServerUrl";//应用与命令交互地址
    public static final String APP_DATA_SERVER_URL = "appDataServerUrl";//数据中心接口地址，提交任务执行过程中性能指标数据的接口
    public static final String TASK_REQUEST_URL = "taskRequestUrl";//获取任务项接口地址
    public static final String TASK_REQUEST_INTERVAL = "taskRequestInterval";//发送请求的时间间隔
    public static final String HEARTBEAT_URL = "heartBeatUrl";//心跳
    public static final String HEARTBEAT_INTERVAL = "heartBeatInterval";//发送心跳的时间间隔
    public static final String DEVICE_UPDATE_URL = "deviceUpdateUrl";//设备信息更新地址
    public static final String DEVICE_ID = "deviceID";//设备ID

    /**
     * A fixed login address; NBSGlobalConfig separately reads its own login.url value from the
     * properties file.
     */
    public  static final String LOGIN_URL = "https://login-server.example/apptasksvr/official/login";//登录接口地址

}
