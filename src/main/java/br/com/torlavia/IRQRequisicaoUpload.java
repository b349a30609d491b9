/*
 * Builds a multipart POST with every request parameter, including the debug pair, as a UTF-8 text
 * part and the file at filePath as one binary part named by fileId.
 */
package br.com.torlavia;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * Requisição POST multipart: os parâmetros e o arquivo de filePath no campo
 * fileId
 */
public class IRQRequisicaoUpload extends IRQRequisicaoBase {

    private String fileId;

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    @Override
    protected HttpRequestBase createRequest() {
        MultipartEntityBuilder multipart = MultipartEntityBuilder.create().setCharset(StandardCharsets.UTF_8);
        // Declaring text/plain with UTF-8 on each text part keeps non-ASCII values intact.
        ContentType texto = ContentType.create("text/plain", StandardCharsets.UTF_8);
        for (NameValuePair parametro : getParametrosRequisicao()) {
            multipart.addTextBody(parametro.getName(), parametro.getValue(), texto);
        }
        // A null filePath throws NullPointerException here, which doRequest catches and logs; a
        // missing file fails only when the body is sent.
        multipart.addBinaryBody(fileId, new File(getFilePath()));

        HttpPost post = new HttpPost(getUrl());
        post.setEntity(multipart.build());
        return post;
    }
}
