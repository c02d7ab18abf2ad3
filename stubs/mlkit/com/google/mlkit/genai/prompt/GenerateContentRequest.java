// Stand-in for ML Kit GenAI, which no registry here serves: only the members that MainActivity calls.
package com.google.mlkit.genai.prompt;

public final class GenerateContentRequest {
    final String prompt;

    private GenerateContentRequest(String prompt) {
        this.prompt = prompt;
    }

    public static final class Builder {
        private final TextPart text;

        public Builder(TextPart text) {
            this.text = text;
        }

        public Builder setTemperature(Float temperature) {
            return this;
        }

        public Builder setMaxOutputTokens(Integer maxOutputTokens) {
            return this;
        }

        public GenerateContentRequest build() {
            return new GenerateContentRequest(text.text);
        }
    }
}
