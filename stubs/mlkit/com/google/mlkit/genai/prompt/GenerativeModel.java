// Stand-in for ML Kit GenAI's on-device model, which no registry here serves. It is downloadable (1)
// until download has completed, then available (3). Its answer is computed from the prompt: the
// short "label: text" lines of the prompt that share a word with the words after the last "Person:".
package com.google.mlkit.genai.prompt;

import com.google.mlkit.genai.common.DownloadCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public final class GenerativeModel {
    private volatile boolean downloaded;

    GenerativeModel() {}

    public int checkStatus() {
        return downloaded ? 3 : 1;
    }

    public void download(DownloadCallback callback) {
        callback.onDownloadStarted(1L << 30);
        downloaded = true;
        callback.onDownloadCompleted();
    }

    public GenerateContentResponse generateContent(GenerateContentRequest request) {
        String prompt = request.prompt;
        int at = prompt.lastIndexOf("Person:");
        String question = prompt.substring(at + 7).replaceFirst("\\s*BelriRen:\\s*$", "").trim();
        ArrayList<String> known = new ArrayList<>();
        for (String line : prompt.substring(0, Math.max(at, 0)).split("\n")) {
            if (!line.matches("[^:]{1,40}: .+")) continue;
            for (String word : question.toLowerCase(Locale.GERMAN).split("[^\\p{L}\\p{N}]+")) {
                if (word.length() > 3 && line.toLowerCase(Locale.GERMAN).contains(word)) {
                    known.add(line);
                    break;
                }
            }
        }
        String text = (prompt.contains("norddeutsch") ? "Moin! " : "")
            + (known.isEmpty() ? "Ich höre dir zu. Du sagst: „" + question + "“."
                : "Das weiß ich dazu: " + String.join(" | ", known));
        return new GenerateContentResponse(Collections.singletonList(new Candidate(text)));
    }
}
