// Stand-in for ML Kit GenAI, which no registry here serves: only the members that MainActivity calls.
package com.google.mlkit.genai.prompt.java;

import com.google.mlkit.genai.common.DownloadCallback;
import com.google.mlkit.genai.prompt.GenerateContentRequest;
import com.google.mlkit.genai.prompt.GenerateContentResponse;
import com.google.mlkit.genai.prompt.GenerativeModel;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public abstract class GenerativeModelFutures {
    public abstract Future<Integer> checkStatus();

    public abstract Future<Void> download(DownloadCallback callback);

    public abstract Future<GenerateContentResponse> generateContent(GenerateContentRequest request);

    /**
     * Each call here runs the model synchronously and returns an already completed future, whereas
     * ML Kit's futures complete asynchronously.
     */
    public static GenerativeModelFutures from(GenerativeModel model) {
        return new GenerativeModelFutures() {
            @Override public Future<Integer> checkStatus() {
                return CompletableFuture.completedFuture(model.checkStatus());
            }

            @Override public Future<Void> download(DownloadCallback callback) {
                model.download(callback);
                return CompletableFuture.completedFuture(null);
            }

            @Override public Future<GenerateContentResponse> generateContent(GenerateContentRequest request) {
                return CompletableFuture.completedFuture(model.generateContent(request));
            }
        };
    }
}
