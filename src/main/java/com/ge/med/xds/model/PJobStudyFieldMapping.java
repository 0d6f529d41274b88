/*
 * Pairs one RIS source tag with the EA tag under which its value is stored;
 * PJobStudyFieldTagMapper queries RIS with the first and keys its result map by the second.
 */
package com.ge.med.xds.model;

/**
 * 定义影像共享任务所共享数据的字段映射信息。字段主要包括：
 * <ul>
 * 	<li>RIS字段，包括格式：一个RIS字段具有一个DICOM标签的值，格式为“表名.字段名(或字段编码)”</li>
 * 	<li>EA字段</li>
 * </ul>
 * 
 *
 * 
 */
public class PJobStudyFieldMapping {

	private String risTag;

	private String eaTag;

    public PJobStudyFieldMapping() {
        super();
    }

    public PJobStudyFieldMapping(String risTag, String eaTag) {
        super();
	this.risTag = risTag;
	this.eaTag = eaTag;
    }

    public String getRisTag() {
        return this.risTag;
    }

    public void setRisTag(String risTag) {
        this.risTag = risTag;
    }

    public String getEaTag() {
        return this.eaTag;
    }

    public void setEaTag(String eaTag) {
        this.eaTag = eaTag;
    }
}
