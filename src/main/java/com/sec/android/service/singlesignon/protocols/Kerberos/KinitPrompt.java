package com.sec.android.service.singlesignon.protocols.Kerberos;

/**
 * One prompt of the Kerberos library, as the native prompter hands it to kinitPrompter.
 */
public class KinitPrompt {
	private final String prompt;
	private final boolean hidden;

	public KinitPrompt(String prompt, boolean hidden) {
		this.prompt = prompt;
		this.hidden = hidden;
	}

	public String getPrompt() {
		return prompt;
	}

	public boolean isHidden() {
		return hidden;
	}
}
