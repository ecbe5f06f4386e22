<?xml version="1.0" encoding="UTF-8"?>
<!-- The results (XMLIO.createXMLResultsElement under SearchID) as plain lines; MailSender puts the note in front. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:text>&#10;&#10;Gemini UDS Search Results&#10;&#10;</xsl:text>
    <xsl:for-each select="SearchID/ResultRoot/Address">
      <xsl:value-of select="Resulttitle"/><xsl:text>&#10;</xsl:text>
      <xsl:value-of select="ResultrootAddress"/><xsl:text>&#10;</xsl:text>
      <xsl:text>Rating: </xsl:text><xsl:value-of select="Resultrating"/><xsl:text>&#10;</xsl:text>
      <xsl:value-of select="normalize-space(Resultsummary)"/><xsl:text>&#10;&#10;</xsl:text>
    </xsl:for-each>
  </xsl:template>
</xsl:stylesheet>
