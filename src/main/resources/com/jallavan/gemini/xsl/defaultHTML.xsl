<?xml version="1.0" encoding="UTF-8"?>
<!-- The results (XMLIO.createXMLResultsElement under SearchID) as an HTML page; MailSender puts the note in place of the NOTE comment. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html"/>
  <xsl:template match="/">
    <html>
      <head><title>Gemini UDS Search Results</title></head>
      <body>
        <p><xsl:comment>NOTE</xsl:comment></p>
        <xsl:for-each select="SearchID/ResultRoot/Address">
          <p>
            <a href="{ResultrootAddress}"><xsl:value-of select="Resulttitle"/></a><br/>
            <xsl:value-of select="ResultrootAddress"/><br/>
            Rating: <xsl:value-of select="Resultrating"/><br/>
            <xsl:copy-of select="Resultsummary/htmlMarkup/node()"/>
          </p>
        </xsl:for-each>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
