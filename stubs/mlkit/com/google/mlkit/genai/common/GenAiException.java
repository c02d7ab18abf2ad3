// Stand-in for ML Kit GenAI, which no registry here serves: only the members that MainActivity calls.
package com.google.mlkit.genai.common;

public class GenAiException extends Exception {
    public GenAiException(String message) {
        super(message);
    }
}
