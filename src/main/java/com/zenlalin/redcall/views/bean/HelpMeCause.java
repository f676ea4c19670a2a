package com.zenlalin.redcall.views.bean;

/**
 * Motivo de um pedido de ajuda.
 */
public class HelpMeCause {
	/** ID */
	private int id;
	/** Descrição */
	private String description;

	public int getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}
}
