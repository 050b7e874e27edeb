<?xml version="1.0" encoding="UTF-8"?>
<!-- The internal detail XSL: each client, with what it has been sent. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/status">
    <html>
      <head><title>Clients of <xsl:value-of select="@servercall"/></title></head>
      <body>
        <h1>Clients of <xsl:value-of select="@servercall"/></h1>
        <table border="1">
          <tr><th>Name or call</th><th>Address</th><th>Verified</th><th>Packets sent</th><th>Bytes sent</th></tr>
          <xsl:for-each select="client">
            <tr>
              <td><xsl:value-of select="@name"/></td>
              <td><xsl:value-of select="@address"/></td>
              <td><xsl:value-of select="@verified"/></td>
              <td><xsl:value-of select="@packets"/></td>
              <td><xsl:value-of select="@bytes"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
