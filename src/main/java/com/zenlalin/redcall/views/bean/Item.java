package com.zenlalin.redcall.views.bean;

/**
 * Row kinds for the contact list: a group, a contact within a group, or a section tab.
 */
public interface Item {
	
	/**
	 * Método que informa se o objeto é um grupo de contatos.<br>
	 *
	 * @return boolean
	 */
	public abstract boolean isGroup();

	/**
	 * Método que informa se o objeto é um contato de um determinado grupo.<br>
	 *
	 * @return boolean
	 */
	public abstract boolean isContact();

	/**
	 * Método que informa se o objeto é a seção (indicador de aba) do grupo.<br>
	 *
	 * @return boolean
	 */
	public abstract boolean isSection();
}
