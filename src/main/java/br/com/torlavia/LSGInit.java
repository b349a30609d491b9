package br.com.torlavia;

/**
 * Inicializacao dos componentes: a classe br.com.torlavia.init.[proprogramid]Init
 * de um componente com Implementation-auto-init executa doInit ao iniciar o
 * servidor.
 */
public interface LSGInit {

    /**
     * Declares no checked exceptions, so implementations must handle their own.
     */
    void doInit();
}
