<?xml version="1.0" encoding="UTF-8"?>
<!--
  The text/html part of the Mail notify: a job report made from the MDML message (its subject,
  account and factory, outcome, the files of each content, the actions and failures of its status,
  and the letter's text). The preference /net/sylerix/flip/engine/plugin/notify/mail text-html
  names another stylesheet to use instead.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="ISO-8859-1" indent="yes"/>

  <xsl:template match="/message">
    <html>
      <head>
        <title><xsl:value-of select="envelope/@subject"/></title>
      </head>
      <body>
        <h2><xsl:value-of select="envelope/@subject"/></h2>
        <p>
          <xsl:text>Job </xsl:text><xsl:value-of select="@uuid"/>
          <xsl:text> for </xsl:text><xsl:value-of select="envelope/to/account[1]/@username"/>
          <xsl:text>, factory </xsl:text><xsl:value-of select="envelope/to/account[1]/factory/@name"/>
          <xsl:text>: </xsl:text>
          <b>
            <xsl:choose>
              <xsl:when test="status/failure">failed</xsl:when>
              <xsl:otherwise>succeeded</xsl:otherwise>
            </xsl:choose>
          </b>
        </p>
        <xsl:apply-templates select="parcel/content"/>
        <h3>Status</h3>
        <table border="1" cellpadding="3" cellspacing="0">
          <tr><th>Stage</th><th>Time</th><th>Detail</th></tr>
          <xsl:for-each select="status/action | status/failure">
            <tr>
              <td>
                <xsl:value-of select="@type"/>
                <xsl:if test="local-name() = 'failure'"> (failure)</xsl:if>
              </td>
              <td><xsl:value-of select="@occured"/></td>
              <td><xsl:value-of select="@detail"/></td>
            </tr>
          </xsl:for-each>
        </table>
        <xsl:if test="letter/text-plain">
          <pre><xsl:value-of select="letter/text-plain"/></pre>
        </xsl:if>
      </body>
    </html>
  </xsl:template>

  <xsl:template match="content">
    <h3>
      <xsl:text>Content </xsl:text>
      <xsl:value-of select="@name"/>
    </h3>
    <ul>
      <xsl:for-each select=".//file">
        <li>
          <xsl:value-of select="@name"/>
          <xsl:if test="@version"> (<xsl:value-of select="@version"/>)</xsl:if>
          <xsl:if test="@size">, <xsl:value-of select="@size"/> bytes</xsl:if>
          <xsl:if test="@path">: <xsl:value-of select="@path"/></xsl:if>
        </li>
      </xsl:for-each>
    </ul>
  </xsl:template>
</xsl:stylesheet>
