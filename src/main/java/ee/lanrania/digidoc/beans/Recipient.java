/*
 * Holds one recipient's name parts, personal code and certificate bytes, and joins the non-empty
 * text fields into one comma-separated string. The name fields start as empty strings, so the
 * certificate-only constructor leaves them blank rather than null.
 */
package ee.lanrania.digidoc.beans;

public class Recipient {
	private static final String SEPARATOR = ",";
	private String givenname = "";
	private String surname = "";
	private String ssn = "";
	private byte[] certificate;
		
	public Recipient(byte[] certificate) {
		this.certificate = certificate;
	}
	
	public byte[] getCertificate() {
		return certificate;
	}
	
	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}
	
	public Recipient(String givenname, String surname, String ssn, byte[] certificate) {
		this.givenname = givenname;
		this.surname = surname;
		this.ssn = ssn;
		this.certificate = certificate;
	}
	
	public Recipient(String givenname, String surname, String ssn) {
		// The certificate stays null until setCertificate is called.
		this(givenname, surname, ssn, null);
	}
		
	public String getGivenname() {
		return givenname;
	}
	
	public void setGivenname(String givenname) {
		this.givenname = givenname;
	}
	
	public String getSsn() {
		return ssn;
	}
	
	public void setSsn(String ssn) {
		this.ssn = ssn;
	}
	
	public String getSurname() {
		return surname;
	}
	
	public void setSurname(String surname) {
		this.surname = surname;
	}
	
	/**
	 * Each non-empty field is followed by a comma, and the personal code is followed by
	 * "ID-KAART". For example "Tamm", "Mari", "123" gives "Tamm,Mari,123,ID-KAART", and the same
	 * without a code gives "Tamm,Mari," with a trailing comma. Returns null when all three are
	 * null or empty.
	 */
	public String toPlainStr(){
		final StringBuilder sb = new StringBuilder();
		if(surname != null && !surname.isEmpty()){
			sb.append(surname);
			sb.append(SEPARATOR);
		}
		if(givenname != null && !givenname.isEmpty()){
			sb.append(givenname);
			sb.append(SEPARATOR);
		}
		if(ssn != null && !ssn.isEmpty()){
			sb.append(ssn);
			sb.append(SEPARATOR);
			sb.append("ID-KAART");
		}
		if(sb.length() > 0) return sb.toString();
		else return null;
	}
		
}
