// Stand-in for ML Kit GenAI, which no registry here serves: only the members that MainActivity calls.
package com.google.mlkit.genai.prompt;

import java.util.List;

public final class GenerateContentResponse {
    private final List<Candidate> candidates;

    GenerateContentResponse(List<Candidate> candidates) {
        this.candidates = candidates;
    }

    public List<Candidate> getCandidates() {
        return candidates;
    }
}
