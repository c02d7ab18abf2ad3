// Stand-in for ML Kit GenAI, which no registry here serves: only the members that MainActivity calls.
package com.google.mlkit.genai.prompt;

public final class Generation {
    public static final Generation INSTANCE = new Generation();

    private Generation() {}

    public GenerativeModel getClient() {
        return new GenerativeModel();
    }
}
