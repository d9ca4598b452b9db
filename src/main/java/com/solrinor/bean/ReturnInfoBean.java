package com.solrinor.bean;

/**
 * 回复里的info对象; 目前没有用到其中的字段, fastjson会忽略未知的键
 */
public class ReturnInfoBean {

}
