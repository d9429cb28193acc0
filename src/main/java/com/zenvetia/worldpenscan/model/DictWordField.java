/*
 * Holds one dictionary entry as plain public fields: the text, its translation, languages, times,
 * web content and an int TTS flag, with no validation.
 */
package com.zenvetia.worldpenscan.model;

public class DictWordField {
    public String id;
    public String data;
    public String trans;
    public String createTime;
    public String lastUsedTime;
    public String dataLang;
    public String transLang;
    public String webContent;
    public int useLocalTTS;
    public String searchEngine;



}
