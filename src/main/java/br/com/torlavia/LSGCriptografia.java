package br.com.torlavia;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Criptografia das mensagens trocadas com o cliente: AES/ECB/PKCS5Padding,
 * texto em UTF-8, cifra em Base64, chave AES com os 16 primeiros bytes do
 * SHA-256 da chave informada.
 */
public class LSGCriptografia {

    private static final String ALGORITMO = "AES/ECB/PKCS5Padding";

    /**
     * Chave da conexao, recebida na primeira mensagem
     */
    private String chave;

    /**
     * Guarda a chave que precede o primeiro "|" da mensagem e retorna o
     * restante, ainda criptografado
     */
    public String doInitCriptografia(String message) {
        // Only the first "|" splits; later ones stay in the returned text. Without "|" substring
        // throws and chave is unchanged.
        int separador = message.indexOf('|');
        chave = message.substring(0, separador);
        return message.substring(separador + 1);
    }

    public String doDescriptografa(String valor) throws Exception {
        // Before doInitCriptografia chave is null and deriving the key throws
        // NullPointerException.
        return doDescriptografaChave(valor, chave);
    }

    public String doCriptografa(String valor) {
        try {
            return doCriptografaChave(valor, chave);
        } catch (GeneralSecurityException ex) {
            // Wrapped unchecked so callers need not declare it.
            throw new IllegalStateException("Não foi possível criptografar a mensagem. " + ex.getMessage(), ex);
        }
    }

    public static String doCriptografaChave(String valor, String chave) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITMO);
        cipher.init(Cipher.ENCRYPT_MODE, getChaveAES(chave));
        return Base64.getEncoder().encodeToString(cipher.doFinal(valor.getBytes(StandardCharsets.UTF_8)));
    }

    public static String doDescriptografaChave(String valor, String chave) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(ALGORITMO);
        cipher.init(Cipher.DECRYPT_MODE, getChaveAES(chave));
        // Malformed Base64 throws IllegalArgumentException, not GeneralSecurityException.
        return new String(cipher.doFinal(Base64.getDecoder().decode(valor)), StandardCharsets.UTF_8);
    }

    private static SecretKeySpec getChaveAES(String chave) throws GeneralSecurityException {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(chave.getBytes(StandardCharsets.UTF_8));
        // Example: any key gives a 32-byte SHA-256 digest; its first 16 bytes form an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }
}
