package com.zenlalin.redcall.views.bean;

/**
 * Bean with an id and a master company id. Both are Integer, so either may be null.
 */
public class Personalizado {
	/** ID */
	private Integer id;
	/** Master Company | Company Admin */
	private Integer masterCompanyId;

	/**
	 * Construtor da classe.<br>
	 *
	 * @param masterCompanyId Master Company | Company Admin
	 */
	public Personalizado(Integer masterCompanyId) {
		// Only masterCompanyId is set here, and id stays null until setId is called.
		this.masterCompanyId = masterCompanyId;
	}

	/**
	 * Obtem o ID do objeto Personalizado.<br>
	 *
	 * @return Integer
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * Seta o ID do objeto Personalizado.<br>
	 *
	 * @param id ID
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Obtem o Master Company | Company Admin do objeto Personalizado.<br>
	 *
	 * @return Integer
	 */
	public Integer getMasterCompanyId() {
		return masterCompanyId;
	}

	/**
	 * Seta o Master Company | Company Admin do objeto Personalizado.<br>
	 *
	 * @param masterCompanyId
	 */
	public void setMasterCompanyId(Integer masterCompanyId) {
		this.masterCompanyId = masterCompanyId;
	}
}
