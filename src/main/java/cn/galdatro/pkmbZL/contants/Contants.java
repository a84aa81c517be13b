/*
 * One mutable static string that any code may read or overwrite.
 */
package cn.galdatro.pkmbZL.contants;

public class Contants {

    //首页地址，由服务器参数zl_home设置
    public static String WEB_URL = "";
}
