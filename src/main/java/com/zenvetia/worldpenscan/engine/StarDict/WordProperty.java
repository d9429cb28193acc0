package com.zenvetia.worldpenscan.engine.StarDict;

import java.util.ArrayList;

/**
 * Holds one grammatical role of a word, together with its related words, explanations and
 * examples.
 */
public class WordProperty {
    /**
     * definition of grammatical role of specified word.
     */
    public String mProperty;
    /**
     *if there is/are any related words, please gather them and put into this list.
     */
    public ArrayList<String> mRelatedWords;
    /**
     * if there is/are any related explication, please gather them and put into this list.
     */
    public ArrayList<String> mExplication;
    /**
     * if there is/are any related examples, please gather them and put into this list.
     */
    public ArrayList<WordExample> mExamples;

    /**
     * All three lists start empty and never null, so callers can add to them directly.
     */
    public WordProperty() {
        mRelatedWords = new ArrayList<String>();
        mExplication = new ArrayList<String>();
        mExamples = new ArrayList<WordExample>();
    }
}
