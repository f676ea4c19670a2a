package com.zenlalin.redcall.views.bean;

import java.io.Serializable;

/**
 * Solicitação de contato recebida.
 */
public class Solicitacao implements Serializable {

	private static final long serialVersionUID = 1L;

	/** ID */
	private Integer id;
	/** Nome de quem pediu */
	private String requestorName;
	/** Mensagem */
	private String message;

	public Integer getId() {
		return id;
	}

	public String getRequestorName() {
		return requestorName;
	}

	public String getMessage() {
		return message;
	}
}
