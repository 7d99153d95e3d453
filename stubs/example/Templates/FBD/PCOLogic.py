# PCO logic section: calls the PCO with the number of its devices.
pco, section = params[0], params[1]
name = pco.getDeviceName()
thePlugin.writeProgram('<pou name="%s_%s">%s(Enable := TRUE, Devices := %d);</pou>' % (name, section.getSectionType(), name, pco.getDependentDevices().size()))
