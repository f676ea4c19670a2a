package com.zenlalin.redcall.views.util;

import android.widget.EditText;

/**
 * Validações dos campos de formulário.
 */
public class Validator {

	/**
	 * Verifica se o campo foi preenchido; quando vazio, a mensagem é mostrada como erro do campo.
	 *
	 * @param field campo
	 * @param message mensagem de erro
	 * @return boolean
	 */
	public static boolean validateNotNull(EditText field, String message) {
		if (field.getText() == null || field.getText().toString().isEmpty()) {
			field.setError(message);
			field.requestFocus();
			return false;
		}
		return true;
	}
}
