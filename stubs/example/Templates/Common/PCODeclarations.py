# PCO declarations: the logic file's frame and one variable per PCO, numbered from params[1].
pcos, first = params[0], params[1]
thePlugin.writeFileHeader('<?xml version="1.0" encoding="UTF-8"?>\n<project pcoCount="%d">' % pcos.size())
thePlugin.writeVariableHeader('<variables>')
for n, pco in enumerate(pcos):
    thePlugin.writeVariableHeader('<variable name="%s" type="PCO" number="%d"/>' % (pco.getDeviceName(), first + n))
thePlugin.writeVariableFooter('</variables>')
thePlugin.writeFileFooter('</project>')
