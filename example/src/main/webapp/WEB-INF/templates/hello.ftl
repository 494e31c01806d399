<html><body>
<p>Hello, ${name}! Times: ${times}</p>
<p>Now: <@dateFormatter milis=now/></p>
</body></html>
