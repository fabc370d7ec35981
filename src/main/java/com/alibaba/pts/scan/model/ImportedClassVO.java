/*
 * Both fields are set only by the constructor and have no getters. The list is kept by reference,
 * not copied. They surface as the JSON keys className and importedBy.
 */
package com.alibaba.pts.scan.model;

import java.util.List;

/**
 * 被应用引用的类，以及应用中引用它的类
 */
public class ImportedClassVO {

    private String className;

    private List<String> importedBy;

    public ImportedClassVO(String className, List<String> importedBy) {
        this.className = className;
        this.importedBy = importedBy;
    }
}
