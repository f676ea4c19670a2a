package com.zenlalin.redcall.views.bean;

import java.io.Serializable;
import java.util.Map;

/**
 * Credenciais do usuário e resposta do servidor. Os nomes dos campos são os nomes do JSON lido com
 * Gson; o objeto viaja em Intents e Bundles.
 */
public class UsuarioLogin implements Serializable {

	private static final long serialVersionUID = 1L;

	/** E-mail usado no login */
	private String login;
	/** Senha */
	private String senha;
	/** URL base da conta, ou o valor de retorno da operação */
	private String detail;
	/** Chave de retorno do servidor */
	private String key;
	/** ID do usuário */
	private String objectId;
	/** Master Company | Company Admin */
	private Integer masterCompanyId;
	/** Erros de validação, por campo */
	private Map<String, String> errors;
	/** Solicitação tratada na operação */
	private Solicitacao solicitacao;

	public UsuarioLogin(String login, String senha) {
		this.login = login;
		this.senha = senha;
	}

	public String getLogin() {
		return login;
	}

	public void setLogin(String login) {
		this.login = login;
	}

	public String getSenha() {
		return senha;
	}

	public void setSenha(String senha) {
		this.senha = senha;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public Integer getMasterCompanyId() {
		return masterCompanyId;
	}

	public Map<String, String> getErrors() {
		return errors;
	}

	public void setSolicitacao(Solicitacao solicitacao) {
		this.solicitacao = solicitacao;
	}
}
