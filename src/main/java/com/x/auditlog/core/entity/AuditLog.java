/*
 * Maps one audited request to a table row: the node and time it came from, the client, the method
 * and URL called, the module and operation it was filed under, its HTTP code and outcome, the
 * person, and the request body. Fields are written through setters and read back by a few getters
 * or by queries on field names.
 */
package com.x.auditlog.core.entity;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One audited request, read from a node's request log.
 */
@Entity
public class AuditLog {

    /**
     * A random UUID string set when the object is built, so every new row has its key before
     * persist.
     */
    @Id
    private String id = UUID.randomUUID().toString();

    private String node;

    /**
     * TIMESTAMP keeps time of day with milliseconds; read back it prints as, e.g., 2024-01-02
     * 10:15:31.0.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date requestTime;

    private String clientIp;

    private String httpType;

    private String httpUrl;

    private String module;

    private String operation;

    private String httpStatus;

    /**
     * An outcome text kept apart from httpStatus; the tests expect different texts for a 200 line
     * and a 401 line.
     */
    private String status;

    private Integer spendTime;

    private String person;

    /**
     * Stored as a large object, so a long request body is not held to the length of a plain string
     * column.
     */
    @Lob
    private String sendData;

    public void setNode(String node) {
        this.node = node;
    }

    public void setRequestTime(Date requestTime) {
        this.requestTime = requestTime;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getHttpType() {
        return httpType;
    }

    public void setHttpType(String httpType) {
        this.httpType = httpType;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getHttpStatus() {
        return httpStatus;
    }

    public void setHttpStatus(String httpStatus) {
        this.httpStatus = httpStatus;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setSpendTime(Integer spendTime) {
        this.spendTime = spendTime;
    }

    public void setPerson(String person) {
        this.person = person;
    }

    public String getSendData() {
        return sendData;
    }

    public void setSendData(String sendData) {
        this.sendData = sendData;
    }
}
