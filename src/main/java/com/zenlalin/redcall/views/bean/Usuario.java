package com.zenlalin.redcall.views.bean;

/**
 * Dados do usuário logado, lidos de /User/getMyData.json.
 */
public class Usuario {
	/** ID */
	private Integer id;
	/** Nome */
	private String name;
	/** E-mail */
	private String email;
	/** Indica se o usuário tem foto de perfil */
	private boolean hasPhoto;

	public Integer getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}
}
