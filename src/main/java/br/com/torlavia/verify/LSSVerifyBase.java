package br.com.torlavia.verify;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base das verificacoes do ambiente feitas ao iniciar o servidor
 */
public abstract class LSSVerifyBase {

    public abstract void verify();

    /**
     * Executa o comando e retorna a linha da saida que contem o texto
     * procurado, ou "" quando nenhuma contem
     */
    protected String execProcess(String command, String match) throws IOException {
        // Returns the first line containing the text. The match is a case-sensitive substring
        // match.
        for (String line : execProcess(command)) {
            if (line.contains(match)) {
                return line;
            }
        }
        return "";
    }

    /**
     * Executa o comando, separando os argumentos por espacos fora das aspas,
     * e retorna as linhas da saida
     */
    protected List<String> execProcess(String command) throws IOException {
        List<String> args = new ArrayList<>();
        // A quoted group becomes one argument without its quotes. For example, reg query "HKCU\A
        // B" /v X gives reg, query, HKCU\A B, /v, X. No shell is involved, so pipes and
        // redirections are passed as plain arguments.
        Matcher matcher = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
        while (matcher.find()) {
            args.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
        }
        // Stderr is merged into stdout so that one read drains both. A separate, unread stream
        // could fill up and block the process.
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            // Reads until the process closes its output; the exit code plays no part in the
            // result.
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }
}
