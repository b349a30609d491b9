package br.com.torlavia.verify;

import br.com.torlavia.util.LSGGenericUtils;

/**
 * Verifica o ambiente ao iniciar o servidor; so o Windows tem configuracoes a
 * ajustar
 */
public class LSSVerifyEnvironment extends LSSVerifyBase {

    @Override
    public void verify() {
        // On every other system, verification does nothing.
        if (LSGGenericUtils.isWindows()) {
            new LSSVerifyWindows().verify();
        }
    }
}
