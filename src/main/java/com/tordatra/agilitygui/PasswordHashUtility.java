package com.tordatra.agilitygui;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Salted password hashes as stored in the user table: "#" followed by the hex SHA-256 of the salt
 * and the password.
 */
public class PasswordHashUtility {

	public static String hashPassword(String salt, String password) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException ex) {
			// SHA-256 is required of every Java platform.
			throw new RuntimeException(ex);
		}
		md.update(salt.getBytes(StandardCharsets.UTF_8));
		byte[] digest = md.digest(password.getBytes(StandardCharsets.UTF_8));
		StringBuilder sb = new StringBuilder("#");
		for (byte b : digest) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
