package com.ge.med.xds.model;

/**
 * XDS服务客户端Document中property属性的名<key>元素的值
 * 
 */
public enum DocumentPropertyKey {
     /**
     * 通过事务描述该Document所属的文档类型
     */
     TRIGGER_EVENT;
    
}
