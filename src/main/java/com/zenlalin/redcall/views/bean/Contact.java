/*
 * Holds one contact's id, name and e-mail as a list item that always answers as a contact, never
 * as a group or section, and orders contacts by name without regard to case.
 */
package com.zenlalin.redcall.views.bean;

/**
 * Contato do usuário, ordenado pelo nome sem diferenciar maiúsculas.
 */
public class Contact implements Item, Comparable<Contact> {
	/** ID */
	private Integer id;
	/** Nome */
	private String name;
	/** E-mail */
	private String email;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public boolean isGroup() {
		return false;
	}

	@Override
	public boolean isContact() {
		return true;
	}

	@Override
	public boolean isSection() {
		return false;
	}

	@Override
	public int compareTo(Contact other) {
		// Comparing "alpha" with "Beta" gives a negative result, so "alpha" sorts first; a plain
		// String.compareTo would put "Beta" first because uppercase letters come before lowercase.
		return String.CASE_INSENSITIVE_ORDER.compare(name, other.name);
	}
}
