${name} <@dateFormatter milis=when/> ${ratio}
