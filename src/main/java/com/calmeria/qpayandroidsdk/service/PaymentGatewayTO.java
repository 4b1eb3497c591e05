/*
 * Holds one payment order as plain fields that are set one by one through setters, which store
 * each value as given without checks, so null or empty values are accepted here. Only mode,
 * gateway id, amount, reference id and secret key can be read back through getters. The fields are
 * protected, so subclasses and classes in this package can read the others directly.
 */
package com.calmeria.qpayandroidsdk.service;

import java.math.BigDecimal;

/**
 * The order that a merchant app fills and the SDK signs and sends to the gateway.
 */
public class PaymentGatewayTO {

    /**
     * No defaults: any field not set stays null.
     */
    protected String name, address, city, state, country, phone, email, currency, description;
    protected BigDecimal amount;
    protected String gatewayId, secretKey, mode, referenceId;
    /**
     * false until setToken is called.
     */
    protected boolean token;
    /**
     * These are only stored through their setters; nothing in this class fills them.
     */
    protected String signatureFields, action, signature;

    public String getMode() {
        return mode;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    /**
     * Returns the same BigDecimal with its scale kept, so 10.5 is not widened to 10.50;
     * QpaySdkTest expects "10.5" in the intent.
     */
    public BigDecimal getAmount() {
        return amount;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public void setToken(boolean token) {
        this.token = token;
    }

    public void setSignatureFields(String signatureFields) {
        this.signatureFields = signatureFields;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
