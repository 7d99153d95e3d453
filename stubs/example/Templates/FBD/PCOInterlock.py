# PCO interlock section: a fault of any of its devices stops the PCO.
pco = params[0]
name = pco.getDeviceName()
faults = ' OR '.join([d.getDeviceName() + '.Fault' for d in pco.getDependentDevices()]) or 'FALSE'
thePlugin.writeVariables('<variable name="%s_Fault" type="BOOL"/>' % name)
thePlugin.writeProgram('<pou name="%s_Interlock">%s_Fault := %s;</pou>' % (name, name, faults))
