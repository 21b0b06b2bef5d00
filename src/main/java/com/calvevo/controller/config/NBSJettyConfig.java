package com.calvevo.controller.config;

//jetty相关配置
public class NBSJettyConfig {
    //主机地址 - host
    public final static String HOST = "127.0.0.1";
    //端口号 - port
    public final static  int PORT = 8075;

    //文件上传路径 - upload path
    public final static  String UPLOAD_BASE_PATH = "/upload";

}
