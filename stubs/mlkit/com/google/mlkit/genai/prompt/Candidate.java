// Stand-in for ML Kit GenAI, which no registry here serves: only the members that MainActivity calls.
package com.google.mlkit.genai.prompt;

public final class Candidate {
    private final String text;

    Candidate(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
