/*
 * Holds the seven connection settings of a JDBC data source. The constructor echoes them on one
 * line through SFIToolkit.displayln with the password replaced by asterisks. GetDsnArray hands
 * them back as an array.
 */
package com.fendanex.jdbc;

import com.fendanex.sfi.SFIToolkit;

public class StJdbcDsn {

  private String m_dsnName;
  private String m_jarFile;
  private String m_driverClass;
  private String m_url;
  private String m_user;
  private String m_password;
  private String m_connectOptions;

  public StJdbcDsn(String name, String jar, String dClass, String url,
                   String user, String pass, String connOpts) {      
    m_dsnName = name;
    m_jarFile = jar;
    m_driverClass = dClass;
    m_url = url;
    m_user = user;
    m_password = pass;
    m_connectOptions = connOpts;
    // String concatenation prints any null setting as the text "null".
    String output = m_dsnName + " " + m_jarFile;
    output += " " + m_driverClass;
    // the password is masked so it never appears in the output
    output += " " + m_url + " " + m_user + " " + "********";
    output += " " + m_connectOptions;
    SFIToolkit.displayln(output);
  }

  /**
   * Order matches the constructor parameters; unlike the printed line, the array holds the real
   * password.
   */
  public String[] GetDsnArray() {
    return new String[] {m_dsnName, m_jarFile, m_driverClass, m_url, 
                   m_user, m_password, m_connectOptions};
  }
}
