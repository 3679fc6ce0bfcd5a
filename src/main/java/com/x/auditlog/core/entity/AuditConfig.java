package com.x.auditlog.core.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Which requests are audited: a request whose method is httpType and whose path matches the
 * Ant-style matchUrl is stored under module and operation, while status is true.
 */
@Entity
public class AuditConfig {

    @Id
    private String id;

    /**
     * When this is false, matching requests are not stored; the test's DELETE config checks this.
     */
    private Boolean status;

    /**
     * The test stores "get" in lower case and expects GET requests to match it.
     */
    private String httpType;

    private String matchUrl;

    private String module;

    private String operation;

    public String getHttpType() {
        return httpType;
    }

    public String getMatchUrl() {
        return matchUrl;
    }

    public String getModule() {
        return module;
    }

    public String getOperation() {
        return operation;
    }
}
