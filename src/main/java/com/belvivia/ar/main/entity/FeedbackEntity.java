/*
 * Gson holder for the feedback reply: a code text and a list of strings, each null when absent.
 */
package com.belvivia.ar.main.entity;

import java.util.List;

/**
 * Answer of ac=feedback.
 */
public class FeedbackEntity {
    private String codetext;
    private List<String> result;

    public String getCodetext() {
        return codetext;
    }

    public List<String> getResult() {
        return result;
    }
}
