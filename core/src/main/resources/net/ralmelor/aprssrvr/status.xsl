<?xml version="1.0" encoding="UTF-8"?>
<!-- The internal status XSL: the server call, whether it is running, its ports and its number of clients. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/status">
    <html>
      <head><title>Status of <xsl:value-of select="@servercall"/></title></head>
      <body>
        <h1><xsl:value-of select="@servercall"/></h1>
        <p>
          <xsl:choose>
            <xsl:when test="@initialized = 'true'">Running</xsl:when>
            <xsl:otherwise>Still starting</xsl:otherwise>
          </xsl:choose>
        </p>
        <table border="1">
          <tr><th>Port</th><th>Address</th><th>Type</th><th>Description</th></tr>
          <xsl:for-each select="port">
            <tr>
              <td><xsl:value-of select="@number"/></td>
              <td><xsl:value-of select="@address"/></td>
              <td><xsl:value-of select="@type"/></td>
              <td><xsl:value-of select="@description"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <p>Clients: <xsl:value-of select="count(client)"/> (<a href="detail">detail</a>)</p>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
