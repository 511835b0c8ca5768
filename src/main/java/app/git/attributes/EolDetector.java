/*
 * Scans bytes one at a time with a small state machine and records three line-ending facts. An LF
 * not preceded by CR sets lfSeen, and a CR directly followed by LF sets crSeen. A CR followed by
 * anything else, or by end of input, sets eolSeen. finish must be called once after the last byte,
 * and feeding after that fails.
 */
package app.git.attributes;

import app.soldevel.Check;

class EolDetector {
	private EolState state;
	private boolean lfSeen;
	private boolean eolSeen;
	private boolean crSeen;

	public EolDetector() {
		this.state = EolState.MAIN;
		this.lfSeen = false;
		this.eolSeen = false;
		this.crSeen = false;
	}

	public boolean isLfSeen() {
		return this.lfSeen;
	}

	public boolean isEolSeen() {
		return this.eolSeen;
	}

	public boolean isCrSeen() {
		return this.crSeen;
	}

	public void feed(byte b) {
		TokenKind token = this.classify(b);
		this.process(token);
	}

	public void finish() {
		this.process(TokenKind.EOF);
		Check.check(this.isFinished());
	}

	public boolean isFinished() {
		return this.state == EolState.FINISHED;
	}

	private TokenKind classify(byte b) {
		switch (b) {
			case 10:
				return TokenKind.LF;
			case 13:
				return TokenKind.CR;
			default:
				return TokenKind.SYMBOL;
		}
	}

	private void process(TokenKind token) {
		switch (this.state) {
			case MAIN:
				this.processMain(token);
				break;
			case RECEIVED_CR:
				this.processReceivedCr(token);
				break;
			case FINISHED:
				Check.fail("Eols detection is already finished, can't process new symbols");
		}

	}

	private void processMain(TokenKind token) {
		switch (token) {
			case LF:
				this.lfSeen = true;
				break;
			case CR:
				this.state = EolState.RECEIVED_CR;
				break;
			case SYMBOL:
			default:
				break;
			case EOF:
				this.state = EolState.FINISHED;
		}

	}

	/**
	 * A CR after a CR sets eolSeen for the first one and stays in this state for the second.
	 * "\r\r\n" therefore sets both eolSeen and crSeen.
	 */
	private void processReceivedCr(TokenKind token) {
		switch (token) {
			case SYMBOL:
				this.eolSeen = true;
				this.state = EolState.MAIN;
				break;
			case CR:
				this.eolSeen = true;
				break;
			case LF:
				this.crSeen = true;
				this.state = EolState.MAIN;
				break;
			case EOF:
				this.eolSeen = true;
				this.state = EolState.FINISHED;
		}

	}
}
