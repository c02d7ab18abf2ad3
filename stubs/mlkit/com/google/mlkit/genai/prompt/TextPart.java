// Stand-in for ML Kit GenAI, which no registry here serves: only the members that MainActivity calls.
package com.google.mlkit.genai.prompt;

public final class TextPart {
    final String text;

    public TextPart(String text) {
        this.text = text;
    }
}
