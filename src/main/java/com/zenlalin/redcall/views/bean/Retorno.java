package com.zenlalin.redcall.views.bean;

/**
 * Chave de retorno de uma operação do servidor.
 */
public class Retorno {
	/** Chave de retorno */
	private String key;

	public String getKey() {
		return key;
	}
}
