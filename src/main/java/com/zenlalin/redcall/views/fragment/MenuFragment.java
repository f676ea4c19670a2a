/*
 * Builds the side menu. The Panic item appears only when Constantes.services contains "PANIC", and
 * the Incidents item with its divider only when it contains "HELPME". Each item asks the hosting
 * FragmentChangeActivity to switch in a new content fragment, passing a title and the permissions
 * that screen needs. Exit clears FragmentChangeActivity.flag and asks for confirmation. On yes it
 * deletes the stored logins, clears FragmentChangeActivity's instances, opens LoginActivity and
 * finishes the current activity.
 */
package com.zenlalin.redcall.views.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zenlalin.redcall.views.R;
import com.zenlalin.redcall.views.db.UsuarioLoginDao;
import com.zenlalin.redcall.views.util.Constantes;
import com.zenlalin.redcall.views.util.Utils;
import com.zenlalin.redcall.views.view.FragmentChangeActivity;
import com.zenlalin.redcall.views.view.LoginActivity;

import java.util.Arrays;
import java.util.List;

public class MenuFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.custom_menu, null);

		LinearLayout layoutPanico = (LinearLayout) view.findViewById(R.id.layoutPanico);
		LinearLayout layoutMapa = (LinearLayout) view.findViewById(R.id.layoutMapa);
		LinearLayout layoutSolicitacao = (LinearLayout) view.findViewById(R.id.layoutSolicitacao);
		LinearLayout layoutPerfil = (LinearLayout) view.findViewById(R.id.layoutPerfil);
		LinearLayout layoutIncidentes = (LinearLayout) view.findViewById(R.id.layoutIncidentes);
		LinearLayout layoutSair = (LinearLayout) view.findViewById(R.id.layoutSair);
		View rowDiv4 = view.findViewById(R.id.row_div4);

		// Hidden before the loop, so each item is shown only if its service is listed.
		layoutPanico.setVisibility(View.GONE);
		layoutIncidentes.setVisibility(View.GONE);
		rowDiv4.setVisibility(View.GONE);
		for (String string : Constantes.services) {
			if ("PANIC".equals(string))
				layoutPanico.setVisibility(View.VISIBLE);
			if ("HELPME".equals(string)) {
				layoutIncidentes.setVisibility(View.VISIBLE);
				rowDiv4.setVisibility(View.VISIBLE);
			}
		}

		layoutPanico.setOnClickListener(
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Needs fine location, passed as a one-item list.
					switchFragment(new PrincipalFragment(), getActivity().getString(R.string.lblPanico), true,
						Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION));
				}
			});

		layoutMapa.setOnClickListener(
			new OnClickListener() {

				@Override
				public void onClick(View v) {
					switchFragment(new DrawerFragment(), getActivity().getString(R.string.lblMapa), true,
						Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION));
				}
			});

		layoutSolicitacao.setOnClickListener(
			new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Requests no permissions.
					switchFragment(new SolicitacoesFragment(), getActivity().getString(R.string.lblSolicitacoes), false, null);
				}
			});

		layoutPerfil.setOnClickListener(
			new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The profile screen asks for camera and external-storage write permissions.
					switchFragment(new PerfilFragment(), getActivity().getString(R.string.lblPerfil), true,
						Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE));
				}
			});

		layoutIncidentes.setOnClickListener(
			new OnClickListener() {

				@Override
				public void onClick(View v) {
					switchFragment(new IncidenteFragment(), getActivity().getString(R.string.tltMenuIncidentes), true,
						Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION));
				}
			});

		layoutSair.setOnClickListener(
			new OnClickListener() {

				@Override
				public void onClick(View v) {

					// Cleared before the confirmation dialog opens, so the flag stays false even
					// if the user answers no.
					FragmentChangeActivity.flag = false;
					sair();
				}
			});

		return view;
	}

	private void sair() {

		new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(android.R.string.dialog_alert_title))
			.setMessage(getString(R.string.msgSair))
			.setPositiveButton(getString(android.R.string.yes),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Stored logins are deleted before LoginActivity starts. An exception
							// at any step skips the remaining steps and is only logged.
							new UsuarioLoginDao(getActivity()).deletarAll();
							FragmentChangeActivity.clearIntances();
							// chama a tela do login
							Intent it = new Intent(getActivity(), LoginActivity.class);
							startActivity(it);
							getActivity().finish();
							Utils.progressDismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				})
			.setNegativeButton(getString(android.R.string.no), null).show();

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Does nothing when the fragment is detached or the host activity is not a
	 * FragmentChangeActivity.
	 */
	private void switchFragment(Fragment fragment, String title, boolean usePermission, List<String> permissions) {

		if (getActivity() == null)
			return;

		if (getActivity() instanceof FragmentChangeActivity) {
			FragmentChangeActivity fca = (FragmentChangeActivity) getActivity();

			// dispara a troca de fragment
			fca.switchContent(fragment, title, true, usePermission, permissions);
		}
	}
}
