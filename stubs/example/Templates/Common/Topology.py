# Topology: every instance with its type and master.
thePlugin.writeTopolFileHeader('<?xml version="1.0" encoding="UTF-8"?>\n<topology application="%s">' % params[0].getFile().getName())
for t in thePlugin.getDeviceInstances():
    for i in t.getInstances():
        thePlugin.writeTopolFileProgram('<device type="%s" name="%s" master="%s"/>' % (t.getDeviceTypeName(), i['Name'], i.get('Master') or ''))
thePlugin.writeTopolFileFooter('</topology>')
