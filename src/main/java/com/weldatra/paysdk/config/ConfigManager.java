/*
 * One instance, created eagerly, is handed to every caller, so a value set once stays visible to
 * all later readers until someone overwrites it; nothing here ever resets it. Every field starts
 * null and the setters accept null, so readers must treat null as unset. There is no copying or
 * validation: getters return exactly the reference last stored.
 */
package com.weldatra.paysdk.config;

/**
 * Holds the configuration that the host app hands in and the dialogs read.
 */
public class ConfigManager {

    /**
     * Built when the class loads, so getInstance never returns null and never creates a second
     * instance.
     */
    private static final ConfigManager INSTANCE = new ConfigManager();

    private String serviceText;
    private String titleText;
    private String buttonText;
    private String serviceUrl;
    private String qrImageUrl;
    private String savedQrUrl;

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public String getServiceText() {
        return serviceText;
    }

    public void setServiceText(String serviceText) {
        this.serviceText = serviceText;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }

    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    public String getQrImageUrl() {
        return qrImageUrl;
    }

    public void setQrImageUrl(String qrImageUrl) {
        this.qrImageUrl = qrImageUrl;
    }

    public String getSavedQrUrl() {
        return savedQrUrl;
    }

    public void setSavedQrUrl(String savedQrUrl) {
        this.savedQrUrl = savedQrUrl;
    }
}
